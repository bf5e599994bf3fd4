package com.fenvara.live360.events;

import androidx.lifecycle.q;

import java.util.HashMap;
import java.util.Map;

public abstract class DeviceViewModel extends q {

    private Map<String, Object> entries = new HashMap<>();
}

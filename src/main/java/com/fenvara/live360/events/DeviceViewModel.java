/*
 * Abstract Android ViewModel base that keeps a private map from string keys to arbitrary objects.
 */
package com.fenvara.live360.events;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

public abstract class DeviceViewModel extends ViewModel {

    private Map<String, Object> entries = new HashMap<>();
}

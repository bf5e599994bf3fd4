package com.fenvara.live360.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Live360";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}

package com.fenvara.live360.keep;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class KeepAliveHelper {
    /**
     * From O on, a service started in the background must be a foreground service.
     */
    public static void launchOrStartService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

package com.fenvara.module.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the link state of the BLE device and its battery level; each shows nothing until first set.
 */
public class BleDevStateView extends LinearLayout {

    public enum ConnectionState {
        SEARCHING, CONNECTED, ERROR
    }

    private final TextView stateText;
    private final TextView batteryText;

    public BleDevStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        stateText = new TextView(context);
        batteryText = new TextView(context);
        batteryText.setPadding(24, 0, 0, 0);
        addView(stateText);
        addView(batteryText);
    }

    public void setState(ConnectionState state) {
        if (state == ConnectionState.CONNECTED) {
            stateText.setText("Connected");
            stateText.setTextColor(Color.rgb(0x2e, 0x7d, 0x32));
        } else if (state == ConnectionState.ERROR) {
            stateText.setText("Error");
            stateText.setTextColor(Color.rgb(0xc6, 0x28, 0x28));
        } else {
            stateText.setText("Searching…");
            stateText.setTextColor(Color.rgb(0xef, 0x6c, 0x00));
        }
    }

    /**
     * @param level battery level, 0 to 100
     */
    public void setBatteryLevel(int level) {
        batteryText.setText("Battery " + level + "%");
    }
}

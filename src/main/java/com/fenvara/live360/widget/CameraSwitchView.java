package com.fenvara.live360.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Clickable label that asks for the camera to be switched.
 */
public class CameraSwitchView extends TextView {

    public CameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Switch camera");
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}

package com.fenvara.live360.util;

import android.widget.SeekBar;

/**
 * Empty listener, so callers override only the callbacks they need.
 */
public class SeekBarListenerAdapter implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

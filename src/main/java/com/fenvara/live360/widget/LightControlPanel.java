package com.fenvara.live360.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Two labelled 0..100 sliders, one for the black light and one for the yellow light.
 */
public class LightControlPanel extends LinearLayout {
    private final SeekBar blackSeekBar;
    private final SeekBar yellowSeekBar;

    public LightControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        blackSeekBar = addSeekBar("Black light");
        yellowSeekBar = addSeekBar("Yellow light");
    }

    public void setBlackSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        blackSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setYellowSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        yellowSeekBar.setOnSeekBarChangeListener(listener);
    }

    private SeekBar addSeekBar(String label) {
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        labelView.setTextSize(12);
        addView(labelView);

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return seekBar;
    }
}

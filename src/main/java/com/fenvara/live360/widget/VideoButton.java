package com.fenvara.live360.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round shutter button: a white ring around a white disc.
 */
public class VideoButton extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        discPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float stroke = radius / 10f;
        ringPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, ringPaint);
        canvas.drawCircle(cx, cy, radius - stroke * 2.5f, discPaint);
    }
}

/*
 * Custom View that prepares red, green and blue stroke paints, a blue text paint and four reusable
 * Rect fields for drawing boxes and labels.
 */
package com.fenvara.live360.screentips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RectView extends View {

    private Paint redPaint;
    private Paint greenPaint;
    private Paint bluePaint;
    private Paint textPaint;

    private Rect leftRect = new Rect();
    private Rect middleRect = new Rect();
    private Rect rightRect = new Rect();
    private Rect handRect = new Rect();

    /**
     * This (Context, AttributeSet) constructor is the one layout inflation calls, so the view can
     * be declared in XML.
     */
    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // The red, green and blue paints draw anti-aliased 5 px outlines only, without fills.
        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(5);
        redPaint.setStyle(Paint.Style.STROKE);
        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(5);
        greenPaint.setStyle(Paint.Style.STROKE);

        // The text paint is filled blue with a 50 px text size and a 2 px stroke.
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLUE);
        textPaint.setStrokeWidth(2);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(50);

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStrokeWidth(5);
        bluePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the default View drawing runs here.
        super.onDraw(canvas);
    }

    public void setDrawFace(boolean drawFace) {
        // invalidate schedules onDraw on the UI thread; from another thread, postInvalidate is the
        // required call.
        invalidate();
    }

    public void setDrawHand(boolean drawHand) {
        invalidate();
    }
}

/*
 * Paints soft shadows from three alpha levels of one color. drawCorner draws a radial gradient
 * wedge for rounded corners, and drawEdge draws a linear gradient strip for straight sides, each
 * under a Matrix supplied by the caller. Gradient colors and stops live in static arrays that
 * every instance shares and each call rewrites. Shaders are rebuilt on every draw, so setColors
 * reaches corners and edges at the next draw. Both draw methods modify the RectF they are given.
 */
package app.ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {

    /**
     * Static and changed in place by each drawCorner call; index 0 stays transparent at stop 0.
     */
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[]{0f, 0f, 0.5f, 1f};

    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = new float[]{0f, 0.5f, 1f};

    private final Paint fillPaint;
    private final Paint cornerPaint;
    private final Paint edgePaint;
    private final Path clipPath = new Path();
    private int mainColor;
    private int middleColor;
    private int outerColor;
    private Paint clipPaint = new Paint();
    {
        //透明画笔，用于绘制剪裁区域
        clipPaint.setColor(Color.TRANSPARENT);
    }
    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int shadowColor) {
        fillPaint = new Paint();

        setColors(shadowColor);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(cornerPaint);
    }

    /**
     * Alphas of 68, 20 and 0 out of 255 give the inner shade, the middle shade and a fully
     * transparent outer shade. Only fillPaint is updated at once.
     */
    public void setColors(int shadowColor) {
        //同一颜色的三种透明度
        mainColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        middleColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        outerColor = ColorUtils.setAlphaComponent(shadowColor, 0);

        fillPaint.setColor(mainColor);
    }

    public void drawCorner(Canvas canvas, Matrix transform, RectF bounds, int offset,
                           float startAngle, float sweep) {
        // Inverse corners use the bounds as given and reverse the colors, so the shadow is darkest
        // at the rim. Normal corners clip out the sector and are darkest at its arc, fading
        // outward.
        boolean inverse = (sweep < 0); //若sweep<0,则为inverse

        Path path = clipPath;
        if (inverse) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = outerColor;
            radialColors[2] = middleColor;
            radialColors[3] = mainColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweep);
            path.close();
            // Grows the caller's bounds by offset on every side, so the radius below includes the
            // shadow band.
            bounds.inset(-offset, -offset);

            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = mainColor;
            radialColors[2] = middleColor;
            radialColors[3] = outerColor;
        }

        // Returning here skips drawing, but for a normal corner the caller's bounds have already
        // been enlarged.
        float radius = bounds.width() / 2;
        if (radius <= 0) {
            return;
        }

        // Worked example: original bounds 20 wide and offset 10 give bounds 40 wide, radius 20,
        // offsetFraction 0.5 and stops {0, 0.5, 0.75, 1}. The gradient reaches its first shade at
        // the original arc radius of 10.
        float offsetFraction = 1 - offset / radius;
        radialStops[1] = offsetFraction;
        radialStops[2] = offsetFraction + (1 - offsetFraction) / 2;

        RadialGradient gradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius,
                radialColors, radialStops, Shader.TileMode.CLAMP);
        cornerPaint.setShader(gradient);

        // save and restore keep the transform and the DIFFERENCE clip limited to this corner.
        canvas.save();
        canvas.concat(transform);

        if (!inverse) {
            //剪掉扇形内部，只在其外侧绘制阴影
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clipPaint);
        }
        // useCenter true draws the full wedge from the center; for a normal corner the clip leaves
        // only the ring outside the original arc.
        canvas.drawArc(bounds, startAngle, sweep, true, cornerPaint);

        canvas.restore();
    }

    public void drawEdge(Canvas canvas, Matrix transform, RectF bounds, int offset) {
        // Net effect: top moves up by offset and bottom stays put. For example, top 10, bottom 20
        // and offset 5 become top 5, bottom 20.
        bounds.bottom += offset;
        bounds.offset(0, -offset);

        linearColors[0] = outerColor;
        linearColors[1] = middleColor;
        linearColors[2] = mainColor;
        // Vertical gradient: transparent at the new top, middleColor halfway down and mainColor at
        // the bottom.
        edgePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(transform);
        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

    /**
     * Returns the paint itself, so changes made by the caller affect this renderer.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

}

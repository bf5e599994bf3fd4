/*
 * Robolectric tests for three UI pieces: the overlay manager's window views, the camera-mode
 * dialog's click reporting, and the shadow renderer's drawing. Overlay checks read the views held
 * by the shadow window manager. Drawing checks read pixel alpha from a bitmap, which needs native
 * graphics mode so the canvas renders real pixels.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.livecamera.CameraLiveController.FacingMode;
import app.ui.shadow.ShadowRenderer;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.screentips.OverlayManager;
import com.fenvara.live360.screentips.RectView;
import com.fenvara.live360.widget.CameraModeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayDialogShadowTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Views currently added through the application's window manager, as the Robolectric shadow
     * records them; the list is empty once every overlay is removed.
     */
    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void overlayIsAddedAndRemoved() {
        // With no layout set first, addOverlay builds a container whose first child is a RectView.
        OverlayManager.addOverlay(app);
        assertEquals(1, windowViews().size());
        assertTrue(((ViewGroup) windowViews().get(0)).getChildAt(0) instanceof RectView);
        OverlayManager.removeOverlay(app);
        assertTrue(windowViews().isEmpty());

        // After createOverlay, the next addOverlay shows the given layout instead, found here by
        // one of its button ids.
        OverlayManager.createOverlay(app, R.layout.dialog_camera_mode);
        OverlayManager.addOverlay(app);
        assertNotNull(windowViews().get(0).findViewById(R.id.iv_click_camera_front));
        OverlayManager.removeOverlay(app);
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void dialogChoicesReportTheirMode() {
        CameraModeDialog dialog = new CameraModeDialog(app);
        List<Object> got = new ArrayList<>();
        // Each callback appends its dialog and mode, so three clicks give a flat six-item list in
        // click order.
        dialog.setModeListener((di, mode) -> got.addAll(Arrays.asList(di, mode)));
        for (int id : new int[]{R.id.iv_click_camera_front, R.id.iv_click_camera_rear,
                R.id.iv_click_camera_auto_recognition}) {
            dialog.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList(dialog, FacingMode.FRONT, dialog, FacingMode.BACK,
                dialog, FacingMode.AUTO), got);
    }

    @Test
    public void edgeAndCornerShadowsAreGradients() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ShadowRenderer renderer = new ShadowRenderer();
        // The rect spans x 100 to 140 and y 10 to 50, so x 120 lies inside it; comparing y 2 with
        // y 47 checks that alpha changes across the edge rather than staying flat.
        renderer.drawEdge(canvas, new Matrix(), new RectF(100, 10, 140, 50), 10);
        assertTrue(Color.alpha(bitmap.getPixel(120, 2)) < Color.alpha(bitmap.getPixel(120, 47)));

        renderer.drawCorner(canvas, new Matrix(), new RectF(20, 20, 60, 60), 10, 0, 90);
        // Point (50,50) stays fully clear, while (56,56), nearer the rect's corner at (60,60), is
        // drawn on.
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 50)));
        assertTrue(Color.alpha(bitmap.getPixel(56, 56)) > 0);
    }
}

package com.fenvara.live360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.widget.Button;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.protocol.SecureCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sdk.common.core.stats.FrameRateCounter;

/** Face follow (issue 6): screen capture buttons, frames to turn commands, frame rate, orientation. */
@RunWith(RobolectricTestRunner.class)
public class FaceFollowTest {
    private final List<String> projectionCalls = new ArrayList<>();
    private IMediaProjectionCallback system;
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent clickStart() {
        activity.findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager m = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertTrue(asked.intent.filterEquals(m.createScreenCaptureIntent()));
        return asked.intent;
    }

    /** Grants capture: the result carries a projection token whose system side records the calls. */
    private void grant() {
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    projectionCalls.add(m.getName());
                    if (m.getName().equals("start")) system = (IMediaProjectionCallback) a[0];
                    Class<?> t = m.getReturnType();
                    return t == boolean.class ? (Object) true : t == int.class ? (Object) 0 : null;
                });
        Binder token = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return impl; }
        };
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(activity).receiveResult(clickStart(), Activity.RESULT_OK, data);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String liveText() {
        return ((Button) activity.findViewById(R.id.btn_live)).getText().toString();
    }

    /**
     * A captured frame of the capture size, white with a black block in columns [left, right). It
     * enters at processBitmap, the step after the Image is converted: Robolectric's legacy
     * ImageReader gives images without planes.
     */
    private void frame(int left, int right) {
        int[] colors = new int[324 * 474];
        for (int i = 0; i < colors.length; i++) {
            int x = i % 324, y = i / 324;
            colors[i] = x >= left && x < right && y >= 100 && y < 200 ? Color.BLACK : Color.WHITE;
        }
        activity.processBitmap(Bitmap.createBitmap(colors, 324, 474, Bitmap.Config.ARGB_8888));
    }

    /** Waits for n writes, then gives each as "direction:level" of the plain MoveCommand. */
    private static List<String> sent(int n) throws InterruptedException {
        com.inuker.bluetooth.library.a_2 ble = MyApp.getInstance().getBluetoothClient();
        // No device is linked, so MyApp's connectMac is null and the stand-in keeps the writes under null.
        for (int i = 0; i < 500 && ble.getWritten(null).size() < n; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        List<String> commands = new ArrayList<>();
        for (byte[] written : ble.getWritten(null)) {
            byte[] plain = SecureCommand.encrypt(written);
            commands.add(plain[3] + ":" + plain[4]);
        }
        return commands;
    }

    private void orient(int angle) {
        ((OrientationEventListener) ReflectionHelpers.getField(activity, "orientationListener"))
                .onOrientationChanged(angle);
    }

    @Test
    public void buttonsStartAndEndScreenCapture() throws Exception {
        shadowOf(activity).receiveResult(clickStart(), Activity.RESULT_CANCELED, null);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Go live", liveText());

        grant();
        assertEquals(Arrays.asList("start"), projectionCalls);
        assertEquals("Stop live", liveText());
        activity.findViewById(R.id.btn_live).performClick();
        assertEquals("Go live", liveText());
        assertEquals("stop", projectionCalls.get(projectionCalls.size() - 1));

        grant();
        assertEquals("Stop live", liveText());
        activity.findViewById(R.id.btn_stop).performClick();
        assertEquals("Go live", liveText());
        assertEquals(2, Collections.frequency(projectionCalls, "stop"));

        // The system ends the projection: the registered callback tears capture down without a second stop.
        grant();
        assertEquals("Stop live", liveText());
        system.onStop();
        idle();
        assertEquals("Go live", liveText());
        assertEquals(2, Collections.frequency(projectionCalls, "stop"));
    }

    @Test
    public void framesTurnIntoMoveCommands() throws Exception {
        frame(100, 120);
        assertEquals(Arrays.asList("1:7"), sent(1));
        frame(160, 180);
        assertEquals(Arrays.asList("1:7", "0:0"), sent(2));
        frame(204, 224);
        assertEquals(Arrays.asList("1:7", "0:0", "2:7"), sent(3));
        frame(0, 0);
        assertEquals(Arrays.asList("1:7", "0:0", "2:7", "0:0"), sent(4));

        // Landscape (pose 2, then 3): the horizontal extent is the frame height and the direction is swapped.
        orient(90);
        frame(100, 120);
        assertEquals("2:0", sent(5).get(4));
        orient(270);
        frame(300, 320);
        assertEquals("1:6", sent(6).get(5));
    }

    @Test
    public void frameRateCountsFramesBetweenStartAndStop() throws Exception {
        grant();
        ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        for (int i = 0; i < 3; i++) listener.onImageAvailable(reader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameRateCounter counter = ReflectionHelpers.getField(activity, "frameRateCounter");
        assertEquals(3f, counter.getFrameRate(), 0.01f);

        system.onStop();
        idle();
        listener.onImageAvailable(reader);
        assertEquals(3f, counter.getFrameRate(), 0.01f);
    }

    @Test
    public void onlyAnglesNearTheAxesTurnTheTrackingPose() {
        StringBuilder poses = new StringBuilder();
        for (int angle : new int[]{45, 85, 10, 351, 260, 265, 175, OrientationEventListener.ORIENTATION_UNKNOWN}) {
            orient(angle);
            poses.append(activity.isVertical() ? 'V' : 'H');
        }
        assertEquals("VHHVVHVV", poses.toString());

        frame(100, 120);
        orient(90);
        frame(0, 0);
        assertEquals(0, activity.backTracker.getTrackedFaces().size());
        assertEquals(1, activity.frontTracker.getTrackedFaces().size());
        Object front = activity.frontTracker;
        orient(0);
        frame(0, 0);
        assertSame(front, activity.frontTracker);
        assertEquals(0, activity.frontTracker.getTrackedFaces().size());
    }
}

/*
 * Drives MainActivity through screen capture and face following without a device. Clicking start
 * raises the system capture request. grant answers that request with a proxied IMediaProjection
 * that logs each call in projectionCalls and keeps the callback handed to start in system, so a
 * test can end capture from the system side. Synthetic RGBA frames go straight to processImage,
 * and the resulting writes are pulled from the app's Bluetooth client and decoded into direction
 * and level pairs. Pose changes go through the activity's private orientation listener, and setUp
 * builds a fresh activity for every test.
 */
package com.fenvara.live360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Image;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sdk.common.core.stats.FrameRateCounter;

/** Face follow (issue 6): screen capture buttons, frames to turn commands, frame rate, orientation. */
@RunWith(RobolectricTestRunner.class)
public class FaceFollowTest {
    /**
     * Names of every projection method called, in call order, over all grants of one test; the
     * tests count its "stop" entries.
     */
    private final List<String> projectionCalls = new ArrayList<>();
    /**
     * Callback the activity passes to the projection's start. It stays null until a grant, and
     * calling its onStop plays the system ending capture.
     */
    private IMediaProjectionCallback system;
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks start and checks that the activity asked for exactly the intent
     * createScreenCaptureIntent builds, compared by filterEquals so extras are ignored. The
     * returned intent is what receiveResult must answer.
     */
    private Intent clickStart() {
        activity.findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager m = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertTrue(asked.intent.filterEquals(m.createScreenCaptureIntent()));
        return asked.intent;
    }

    /** Grants capture: the result carries a projection token whose system side records the calls. */
    private void grant() {
        // Every call is logged; boolean methods return true and int methods 0, and every other
        // type gets null, which covers void and object results.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    projectionCalls.add(m.getName());
                    if (m.getName().equals("start")) system = (IMediaProjectionCallback) a[0];
                    Class<?> t = m.getReturnType();
                    return t == boolean.class ? (Object) true : t == int.class ? (Object) 0 : null;
                });
        // Overriding queryLocalInterface makes the AIDL asInterface lookup hand back the proxy
        // itself rather than wrap the binder as a remote call.
        Binder token = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return impl; }
        };
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(activity).receiveResult(clickStart(), Activity.RESULT_OK, data);
        // The activity reacts to the result through posted main-looper work, so assertions right
        // after grant need the queue drained.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String liveText() {
        return ((Button) activity.findViewById(R.id.btn_live)).getText().toString();
    }

    /** A captured RGBA frame of the capture size, rows padded, white with a black block in columns [left, right). */
    private void frame(int left, int right) {
        // Each row is 324 pixels of 4 bytes plus 12 pixels of padding, 1344 bytes in all, so a
        // reader that assumed width times 4 would read skewed rows.
        int stride = (324 + 12) * 4;
        ByteBuffer rgba = ByteBuffer.allocate(stride * 474);
        for (int i = 0; i < 324 * 474; i++) {
            int x = i % 324, y = i / 324;
            // Pixels are black only inside columns [left, right) and rows 100 to 199. frame(0, 0)
            // therefore gives an all-white frame, since no x is both at least 0 and below 0.
            byte v = (byte) (x >= left && x < right && y >= 100 && y < 200 ? 0 : 255);
            // Absolute puts leave the buffer position at 0, so the reader sees the whole frame
            // from its start.
            rgba.put(y * stride + x * 4, v).put(y * stride + x * 4 + 1, v).put(y * stride + x * 4 + 2, v)
                    .put(y * stride + x * 4 + 3, (byte) 255);
        }
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return rgba; }
        };
        // The image reports RGBA_8888 at 324 by 474 with one plane; its timestamp is 0 and close
        // does nothing.
        activity.processImage(new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return 324; }
            @Override public int getHeight() { return 474; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return new Image.Plane[]{plane}; }
            @Override public void close() { }
        });
    }

    /** Waits for n writes, then gives each as "direction:level" of the plain MoveCommand. */
    private static List<String> sent(int n) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round, until at least n writes exist. Writes pile up over a test, so sent(2) returns the
        // first write again ahead of the second.
        com.inuker.bluetooth.library.BluetoothClient ble = MyApp.getInstance().getBluetoothClient();
        // No device is linked, so MyApp's connectMac is null and the stand-in keeps the writes under null.
        for (int i = 0; i < 500 && ble.getWritten(null).size() < n; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        List<String> commands = new ArrayList<>();
        for (byte[] written : ble.getWritten(null)) {
            // Each written packet is passed back through SecureCommand.encrypt to get the plain
            // bytes, whose indices 3 and 4 hold direction and level.
            byte[] plain = SecureCommand.encrypt(written);
            commands.add(plain[3] + ":" + plain[4]);
        }
        return commands;
    }

    /**
     * Calls the private orientationListener directly, so the pose changes without any sensor
     * event.
     */
    private void orient(int angle) {
        ((OrientationEventListener) ReflectionHelpers.getField(activity, "orientationListener"))
                .onOrientationChanged(angle);
    }

    @Test
    public void buttonsStartAndEndScreenCapture() throws Exception {
        // A cancelled request carries no data; the activity toasts and leaves the live button as
        // it was.
        shadowOf(activity).receiveResult(clickStart(), Activity.RESULT_CANCELED, null);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Go live", liveText());

        grant();
        // One grant makes exactly one projection call, start, and flips the live button to its
        // stop label.
        assertEquals(Arrays.asList("start"), projectionCalls);
        assertEquals("Stop live", liveText());
        // While live, the same button ends capture, and its last projection call is stop.
        activity.findViewById(R.id.btn_live).performClick();
        assertEquals("Go live", liveText());
        assertEquals("stop", projectionCalls.get(projectionCalls.size() - 1));

        grant();
        assertEquals("Stop live", liveText());
        // The stop button ends capture too, giving the second stop in the log.
        activity.findViewById(R.id.btn_stop).performClick();
        assertEquals("Go live", liveText());
        assertEquals(2, Collections.frequency(projectionCalls, "stop"));

        // The system ends the projection: the registered callback tears capture down without a second stop.
        grant();
        assertEquals("Stop live", liveText());
        system.onStop();
        idle();
        assertEquals("Go live", liveText());
        // The count staying at 2 shows the activity does not call stop on a projection the system
        // has already ended.
        assertEquals(2, Collections.frequency(projectionCalls, "stop"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesTurnIntoMoveCommands() throws Exception {
        // The frame is 324 wide, so its centre is x 162. A block at 100 to 120 has its middle at
        // 110, 52 left of centre, giving "1:7". A block at 204 to 224 has its middle at 214, 52
        // right of centre, giving "2:7". A block at 160 to 180 sits at 170, only 8 off, and gives
        // "0:0", as does a frame with no block.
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
        // Only the newest write is checked, via get(4) and later get(5), because the earlier
        // writes stay in the list.
        assertEquals("2:0", sent(5).get(4));
        orient(270);
        frame(300, 320);
        assertEquals("1:6", sent(6).get(5));
    }

    @Test
    public void frameRateCountsFramesBetweenStartAndStop() throws Exception {
        // grant creates the capture reader, whose listener is fetched through its mListener field
        // so frames can be announced without a display.
        grant();
        ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        // Three frames, then one simulated second of main-looper time, give a rate of 3 per second
        // within 0.01.
        for (int i = 0; i < 3; i++) listener.onImageAvailable(reader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameRateCounter counter = ReflectionHelpers.getField(activity, "frameRateCounter");
        assertEquals(3f, counter.getFrameRate(), 0.01f);

        // After the system ends capture the counter no longer counts, so one more frame leaves the
        // rate at 3.
        system.onStop();
        idle();
        listener.onImageAvailable(reader);
        assertEquals(3f, counter.getFrameRate(), 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyAnglesNearTheAxesTurnTheTrackingPose() {
        StringBuilder poses = new StringBuilder();
        // Angles 5 or 9 degrees from an axis turn the pose, and angles 10 or more away keep the
        // last one. So 45 keeps portrait, 85 turns landscape, 10 keeps it, 351 turns portrait, 260
        // keeps it, 265 turns landscape, 175 turns portrait and ORIENTATION_UNKNOWN keeps it,
        // giving "VHHVVHVV".
        for (int angle : new int[]{45, 85, 10, 351, 260, 265, 175, OrientationEventListener.ORIENTATION_UNKNOWN}) {
            orient(angle);
            poses.append(activity.isVertical() ? 'V' : 'H');
        }
        assertEquals("VHHVVHVV", poses.toString());

        // Each pose has its own tracker: the block seen in portrait stays tracked there, while the
        // landscape tracker, fed an empty frame, has none.
        frame(100, 120);
        orient(90);
        frame(0, 0);
        assertEquals(0, activity.landscapeTracker.getTrackedFaces().size());
        assertEquals(1, activity.portraitTracker.getTrackedFaces().size());
        Object portrait = activity.portraitTracker;
        // Returning to portrait reuses the same tracker object, and an empty frame then drops its
        // face.
        orient(0);
        frame(0, 0);
        assertSame(portrait, activity.portraitTracker);
        assertEquals(0, activity.portraitTracker.getTrackedFaces().size());
    }
}

/*
 * Robolectric tests of CameraActivity: camera preview, beauty controls, lens switching, the
 * turn-event countdown, face-following commands and photo saving. Frames are handed straight to
 * the renderer's private capture listeners, read by reflection. The commands those frames cause
 * are read back from the Bluetooth client's writes and decoded to names such as LEFT11. Real
 * sleeps cover work done off the main thread and wall-clock rules; Robolectric clock advances
 * cover main-looper timers.
 */
package com.fenvara.live360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.livecamera.CameraLiveController.FacingMode;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.gpuimage.FrameRenderer;
import com.fenvara.live360.gpuimage.MyGPUImageView;
import com.fenvara.live360.gpuimage.adjust.LevelAdjustFilter;
import com.fenvara.live360.protocol.SecureCommand;
import com.fenvara.live360.video.VideoSource;
import com.fenvara.live360.widget.LiveAppDialog;
import com.fenvara.module.widget.BleDevStateView;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Commands expected so far in this test; frame compares the whole write history with it each
     * time, so the list only grows. JUnit creates a new instance for each test, so it starts empty
     * every time.
     */
    private final List<String> expected = new ArrayList<>();

    private static ActivityController<CameraActivity> start(String... perms) {
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is always granted; callers add others, such as storage.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(perms);
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        // setup() runs the activity up to resumed; idling afterwards runs what it posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Unchecked: the caller's expected type must match the private field's value, or the
     * assignment throws ClassCastException.
     */
    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private static FrameRenderer renderer(CameraActivity a) {
        return ((MyGPUImageView) a.findViewById(R.id.giv_gpuimage)).getGPUImage().getRenderer();
    }

    /**
     * A 100 by 100 white frame with a 10-wide, 20-tall block of one darker color at columns
     * faceLeft to faceLeft+9 and rows 40 to 59; any negative faceLeft leaves it all white. For 45
     * the block spans columns 45 to 54, straddling the middle column 50.
     */
    private static IntBuffer pixels(int faceLeft) {
        int[] px = new int[100 * 100];
        for (int i = 0; i < px.length; i++) {
            int x = i % 100, y = i / 100;
            px[i] = faceLeft >= 0 && x >= faceLeft && x < faceLeft + 10 && y >= 40 && y < 60 ? 0xff603020 : 0xffffffff;
        }
        return IntBuffer.wrap(px);
    }

    /** Hands a frame (face at faceLeft..+10, none if negative) to the activity's frame listener. */
    private void frame(CameraActivity a, int faceLeft, String... cmds) throws Exception {
        FrameRenderer.OnFrameCaptureListener l = field(renderer(a), "frameCaptureListener");
        l.onFrameCaptured(100, 100, pixels(faceLeft));
        for (String c : cmds) expected.add(c);
        List<String> sent = new ArrayList<>();
        // Polls at least 10 times, about 100 ms, even when the counts already match, so a surplus
        // command still shows up; it gives up after 500 passes, about 5 s.
        for (int i = 0; i < 500 && (i < 10 || sent.size() < expected.size()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            sent.clear();
            // Every write is decoded anew on each pass, so sent always holds the full history
            // rather than only new writes.
            for (byte[] w : MyApp.getInstance().getBluetoothClient().getWritten(null)) {
                byte[] p = SecureCommand.encrypt(w);
                // Byte 3 picks the name and byte 4 is appended, so the plain frame
                // 0xAA,1,3,1,11,0x55 reads as LEFT11; a byte 3 above 2 would throw.
                sent.add(new String[]{"STOP", "LEFT", "RIGHT"}[p[3]] + p[4]);
            }
        }
        assertEquals(expected, sent);
    }

    /** Waits for capture() to ask for a GL frame (or not) and delivers one when it did. */
    private static void shot(CameraActivity a, boolean pending) throws InterruptedException {
        FrameRenderer.OnFrameCaptureListener once = null;
        // Waits up to about 5 s when a request is expected, but only about 300 ms to confirm that
        // none comes.
        for (int i = 0; i < (pending ? 500 : 30) && once == null; i++) {
            Thread.sleep(10);
            once = field(renderer(a), "nextFrameListener");
        }
        assertEquals(pending, once != null);
        if (once != null) once.onFrameCaptured(100, 100, pixels(30));
    }

    private static void trigger() {
        // Cleared first so that showedToast in the caller sees only what this trigger produced.
        ShadowToast.reset();
        MyApp.getInstance().requestRight();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void sleepPast2s(long since) throws InterruptedException {
        // Real sleep until 2100 ms after since: a since 500 ms ago sleeps 1600 ms, and a time
        // already past gives 0.
        Thread.sleep(Math.max(0, since + 2100 - System.currentTimeMillis()));
    }

    /**
     * The preview size must be the supported size whose pixel area is nearest the view's; in the
     * test's search, ties keep the first size listed. Pausing releases the camera and puts
     * following into waiting, and resuming undoes both.
     */
    @Test
    public void startsPreviewAndPauseResumeStopsCameraAndWaiting() {
        ActivityController<CameraActivity> c = start();
        CameraActivity a = c.get();
        View view = a.findViewById(R.id.giv_gpuimage);
        assertTrue(view instanceof MyGPUImageView && view.isShown());
        LevelAdjustFilter beauty = ReflectionHelpers.callInstanceMethod(a, "getBeautyFilter");
        assertEquals(beauty.getPercent(), ((SeekBar) a.findViewById(R.id.seekbar_a)).getProgress());
        assertEquals(beauty.getPercent(), ((SeekBar) a.findViewById(R.id.seekbar_b)).getProgress());

        VideoSource controller = field(a, "cameraController");
        Camera camera = field(controller, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters p = camera.getParameters();
        long wanted = (long) view.getWidth() * view.getHeight();
        Camera.Size nearest = null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (nearest == null || Math.abs(s.width * s.height - wanted) < Math.abs(nearest.width * nearest.height - wanted)) nearest = s;
        }
        assertEquals(nearest, p.getPreviewSize());

        c.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(controller.isRunning());
        assertTrue(a.getFollowViewModel().isWaiting());
        c.resume();
        assertFalse(a.getFollowViewModel().isWaiting());
        assertTrue(controller.isRunning());
    }

    /**
     * Touch drags update the filter: level is progress / 100 and strength is progress / 100 -
     * 0.16, so a progress of 20 gives 0.04. Setting progress from code leaves both values
     * unchanged.
     */
    @Test
    public void draggingSeekBarsSetsBeautyFilterButCodeDoesNot() {
        CameraActivity a = start().get();
        idleFor(1000);
        LevelAdjustFilter beauty = ReflectionHelpers.callInstanceMethod(a, "getBeautyFilter");
        SeekBar level = a.findViewById(R.id.seekbar_a), strength = a.findViewById(R.id.seekbar_b);
        drag(level, 0.8f);
        assertTrue(level.getProgress() > 60);
        assertEquals(level.getProgress() / 100f, beauty.getLevel(), 0.001f);
        drag(strength, 0.2f);
        assertTrue(strength.getProgress() < 40);
        assertEquals(strength.getProgress() / 100f - 0.16f, (float) field(beauty, "strength"), 0.001f);

        float levelBefore = beauty.getLevel(), strengthBefore = field(beauty, "strength");
        level.setProgress(5);
        strength.setProgress(95);
        assertEquals(levelBefore, beauty.getLevel(), 0f);
        assertEquals(strengthBefore, (float) field(beauty, "strength"), 0f);
    }

    /**
     * The touch goes down at the bar's middle, then moves and lifts at fraction at of its width,
     * all at one timestamp on the vertical center line.
     */
    private static void drag(SeekBar bar, float at) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? bar.getWidth() / 2f : bar.getWidth() * at;
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void magicButtonTogglesPanel() {
        CameraActivity a = start().get();
        View panel = a.findViewById(R.id.ll_content_magic_params);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        a.findViewById(R.id.ib_main_magic).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.ib_main_magic).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /**
     * Camera 0 faces back with orientation 90, and camera 1 faces front with orientation 270; the
     * activity opens camera 1 in AUTO mode. The first switch goes to camera 0, which is not
     * flipped, rotates 90 and turns the opposite way (RIGHT11) for the same frame. The second
     * switch returns to camera 1: flipped, rotation 270 and LEFT11. A pause and resume after each
     * switch must reopen the same camera.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchGoesToTheOtherLensAndFollowTurnsForIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ActivityController<CameraActivity> c = start();
        CameraActivity a = c.get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(FacingMode.AUTO, a.getFollowViewModel().getFacingMode().getValue());
        assertEquals(Rotation.ROTATION_270, renderer(a).getRotation());
        // A block at 35 lies left of the middle and gives LEFT11 on the front camera.
        frame(a, 35, "LEFT11");
        FacingMode[] modes = {FacingMode.BACK, FacingMode.FRONT};
        Rotation[] rotations = {Rotation.ROTATION_90, Rotation.ROTATION_270};
        String[] turns = {"RIGHT11", "LEFT11"};
        for (int lens = 0; lens < 2; lens++) {
            a.findViewById(R.id.ib_main_camera_switch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lens, ShadowCamera.getLastOpenedCameraId());
            assertTrue(shadowOf((Camera) field(field(a, "cameraController"), "camera")).isPreviewing());
            assertEquals(modes[lens], a.getFollowViewModel().getFacingMode().getValue());
            assertEquals(lens == 1, renderer(a).isFlippedVertically());
            assertEquals(rotations[lens], renderer(a).getRotation());
            c.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lens, ShadowCamera.getLastOpenedCameraId());
            frame(a, 35, turns[lens]);
        }
    }

    @Test
    public void systemCameraItemOpensTheCameraAppOnItsFrontLens() {
        CameraActivity a = start().get();
        LiveAppDialogTest.register("sys.cam", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The camera-type item targets package sys.cam, which was registered as a launcher app
        // just above.
        a.launchSelectedApp(new LiveAppDialog.AppItem(null, "Cam", "sys.cam", "", LiveAppDialog.AppItem.TYPE_CAMERA, "", ""));
        Intent launched = shadowOf(a).getNextStartedActivity();
        assertEquals("sys.cam", launched.getComponent().getPackageName());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, launched.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        assertTrue(launched.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
    }

    @Test
    public void batteryFramesShowOnCameraScreen() {
        CameraActivity a = start().get();
        BleDevStateView view = a.findViewById(R.id.view_ble_dev_state);
        BleLinkTest.login(BleLinkTest.MAC);
        BleLinkTest.reply(BleLinkTest.MAC, 0x55, 2, 2, 87, 12);
        assertEquals("Battery 87%", ((TextView) view.getChildAt(1)).getText().toString());
        BleLinkTest.reply(BleLinkTest.MAC, 0x55, 2, 2, 15, 3);
        assertEquals("Battery 15%", ((TextView) view.getChildAt(1)).getText().toString());
        assertEquals("", ((TextView) view.getChildAt(0)).getText().toString());
    }

    /**
     * A first activity turns the switch off and is destroyed; the new activity must start with it
     * still off, so the setting is saved. While the switch is off, a turn event does nothing.
     * While it is on, an event shows a toast and counts 3, 2, 1, then requests a frame.
     * requestLeft during the count freezes it at 3 with no frame, and a trigger less than two
     * seconds of real time after the previous one shows no toast.
     */
    @Test
    public void countdownOnTurnEventWithItsRulesAndSavedSwitch() throws Exception {
        ActivityController<CameraActivity> first = start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Switch sw = first.get().findViewById(R.id.sw_321);
        sw.setChecked(false);
        first.pause().stop().destroy();
        ActivityController<CameraActivity> c = start();
        CameraActivity a = c.get();
        long subscribed = System.currentTimeMillis();
        sw = a.findViewById(R.id.sw_321);
        TextView count = a.findViewById(R.id.tv_count);
        String toast = a.getString(R.string.start_camera);
        assertFalse(sw.isChecked());

        sleepPast2s(subscribed);
        trigger();
        idleFor(4000);
        assertFalse(ShadowToast.showedToast(toast));
        assertNotEquals(View.VISIBLE, count.getVisibility());

        long last = System.currentTimeMillis();
        sw.setChecked(true);
        sleepPast2s(last);
        last = System.currentTimeMillis();
        trigger();
        assertTrue(ShadowToast.showedToast(toast));
        idleFor(1000);
        assertEquals("3", count.getText().toString());
        MyApp.getInstance().requestLeft();
        idleFor(3000);
        assertEquals("3", count.getText().toString());
        shot(a, false);
        trigger();
        idleFor(1000);
        assertFalse(ShadowToast.showedToast(toast));

        sleepPast2s(last);
        last = System.currentTimeMillis();
        trigger();
        assertTrue(ShadowToast.showedToast(toast));
        for (String digit : new String[]{"3", "2", "1"}) {
            idleFor(1000);
            assertEquals(digit, count.getText().toString());
            assertEquals(View.VISIBLE, count.getVisibility());
        }
        shot(a, true);

        sleepPast2s(last);
        // Even past the two-second gap, this trigger brings neither a toast nor a visible count.
        trigger();
        idleFor(1000);
        assertFalse(ShadowToast.showedToast(toast));
        assertNotEquals(View.VISIBLE, count.getVisibility());
        sw.setChecked(true);
        c.pause().stop().destroy();
    }

    /**
     * The block position sets the command: 35 gives LEFT11 and logs turning started, 25 gives
     * LEFT4, and 45, centered, gives STOP0 and logs turning stopped.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraFramesDriveFollowCommands() throws Exception {
        ActivityController<CameraActivity> c = start();
        CameraActivity a = c.get();
        ShadowLog.clear();
        frame(a, 35, "LEFT11");
        assertTrue(ShadowLog.getLogsForTag("Live360").stream().anyMatch(l -> l.msg.equals("turning started")));
        frame(a, 25, "LEFT4");
        frame(a, 45, "STOP0");
        assertTrue(ShadowLog.getLogsForTag("Live360").stream().anyMatch(l -> l.msg.equals("turning stopped")));

        frame(a, 35, "LEFT11");
        // With no block nothing is sent at first, nor getFollowDelay() - 1 ms later; one more
        // millisecond makes the next empty frame send STOP0, so the stop waits out the full follow
        // delay on the Robolectric clock.
        frame(a, -1);
        idleFor(MyApp.getInstance().getFollowDelay() - 1);
        frame(a, -1);
        idleFor(1);
        frame(a, -1, "STOP0");

        frame(a, 35, "LEFT11");
        // While paused, a frame sends STOP0 instead of a turn; after resuming, the same frame
        // turns again.
        c.pause();
        frame(a, 35, "STOP0");
        c.resume();
        frame(a, 35, "LEFT11");
    }

    /**
     * Without storage permission, the shutter starts an activity whose class name contains
     * UtilsTransActivity and asks for no frame. With permission, two quick presses give one
     * too-fast toast and one frame request. The save then toasts a success text followed by the
     * file path; that file must be a JPEG as wide as the delivered frame (100 pixels) and must
     * reach the media scanner.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shutterSavesJpegToMediaStoreOnlyWithStoragePermission() throws Exception {
        CameraActivity a = start().get();
        Application app = RuntimeEnvironment.getApplication();
        View shutter = a.findViewById(R.id.vb_video);
        shutter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().contains("UtilsTransActivity"));
        shot(a, false);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowToast.reset();
        shutter.performClick();
        shutter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.pic_take_pic_too_fast), ShadowToast.getTextOfLatestToast());
        shot(a, true);

        String success = a.getString(R.string.pic_save_success_and_path);
        // Polls for up to about 5 s, idling the looper between real sleeps, until the success
        // toast appears.
        for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(success); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(success));
        // The toast text after the success prefix is taken as the saved file's path.
        String path = ShadowToast.getTextOfLatestToast().substring(success.length());
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // JPEG files begin with the bytes FF D8.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
        assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));

        // The activity is gone when the save ends: the photo is deleted and the failure still shows.
        CameraActivity.SavePicTask late = a.new SavePicTask(a, false);
        ((WeakReference<?>) field(late, "contextRef")).clear();
        late.onPostExecute(path);
        assertFalse(new File(path).exists());
        assertEquals(a.getString(R.string.pic_save_fail), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks how the follow state moves between the camera screen, the shared camera view model and
 * KeepLiveService. The camera set is changed through ShadowCameraManager by adding and removing
 * ids with a lens facing. Every follow change must show up as a started KeepLiveService intent
 * with the SHOW action and a TEXT_CONTENT extra, which nextFollowText reads one at a time. Other
 * tests cover the "PackageUsage" polling thread, observer removal on destroy and the service's
 * foreground notification.
 */
package com.fenvara.live360;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.livecamera.CameraLiveController;
import app.livecamera.CameraLiveController.FacingMode;
import app.livecamera.CameraLiveViewModel;
import app.livecamera.ViewModelFactory;
import app.livecamera.data.ValueLiveData;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.keep.KeepLiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class FollowStateTest {
    /**
     * Action the camera screen sends and the service handles; the string must match exactly on
     * both sides.
     */
    private static final String SHOW = "com.fenvara.intellitrackaction_show_notification";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowCameraManager cameras = shadowOf(app.getSystemService(CameraManager.class));

    private void addCamera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        cameras.addCamera(id, c);
    }

    /**
     * CAMERA is granted before setup so the screen's permission check passes during create and
     * resume.
     */
    private ActivityController<CameraActivity> startCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CameraActivity.class).setup();
    }

    /** The text of the next KeepLiveService show request, or null when none was started. */
    private String nextFollowText() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) return null;
        assertEquals(KeepLiveService.class.getName(), i.getComponent().getClassName());
        assertEquals(SHOW, i.getAction());
        return i.getStringExtra("TEXT_CONTENT");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cameraScreenPostsFollowChangesToKeepLiveService() {
        addCamera("0", LENS_FACING_FRONT);
        // The screen's follow view model must be the very instance the app-wide store hands out,
        // so other parts of the app see the same state.
        CameraLiveController vm = startCamera().get().getFollowViewModel();
        assertSame(vm, new ViewModelProvider(MyApp.getInstance().getViewModelStore(),
                ViewModelFactory.getInstance(app)).get(CameraLiveViewModel.class));
        String start = app.getString(R.string.start_follow);
        // Opening the screen with a front camera posts the start text once.
        assertEquals(start, nextFollowText());
        cameras.removeCamera("0");
        addCamera("0", LENS_FACING_FRONT);
        // Under the default force state, losing and regaining the camera posts nothing.
        assertNull(nextFollowText());

        ((ValueLiveData<CameraLiveController.ForceEnableState>) vm.getForceEnableState())
                .setValue(CameraLiveController.ForceEnableState.AUTO_ENABLE_BASED_ON_CAMERA);
        cameras.removeCamera("0");
        assertNull(nextFollowText());
        addCamera("0", LENS_FACING_FRONT);
        assertEquals(app.getString(R.string.stop_follow), nextFollowText());
        cameras.removeCamera("0");
        assertEquals(start, nextFollowText());
    }

    @Test
    public void viewModelKeepsForcedStateFacingAndMode() {
        addCamera("0", LENS_FACING_FRONT);
        CameraLiveViewModel vm = ViewModelFactory.getInstance(app).create(CameraLiveViewModel.class);
        // After start picks up the front camera, the camera is replaced with a back one and the
        // mode set to BACK, then null. The model still reports front facing, active and mode BACK,
        // so a null mode is ignored.
        vm.start();
        cameras.removeCamera("0");
        addCamera("0", LENS_FACING_BACK);
        vm.setFacingMode(FacingMode.BACK);
        vm.setFacingMode(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LENS_FACING_FRONT, (int) vm.getCameraFacing());
        assertTrue(vm.getCameraActive().getValue());
        assertEquals(FacingMode.BACK, vm.getFacingMode().getValue());
    }

    /**
     * Counts live threads named "PackageUsage" across the whole JVM.
     */
    private static long pollers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("PackageUsage")).count();
    }

    @Test
    public void foregroundPollingFollowsLiveEnabled() throws InterruptedException {
        CameraLiveViewModel vm = ViewModelFactory.getInstance(app).create(CameraLiveViewModel.class);
        // Enabling twice must not start a second poller.
        vm.setLiveEnabled(true);
        vm.setLiveEnabled(true);
        assertEquals(1, pollers());
        vm.setLiveEnabled(false);
        // The poller ends on its own thread, so this waits up to 50 rounds of 100 ms, five
        // seconds, for it to finish.
        for (int i = 0; i < 50 && pollers() > 0; i++) Thread.sleep(100);
        assertEquals(0, pollers());
    }

    @Test
    public void destroyRemovesAllObservers() {
        ActivityController<CameraActivity> screen = startCamera();
        CameraLiveController vm = screen.get().getFollowViewModel();
        // These four LiveData are observed once setup finishes, and destroy must leave none of
        // them observed.
        LiveData<?>[] data = {vm.getCameraActive(), vm.getFacingMode(),
                vm.getForceEnableState(), vm.getPerformanceMode()};
        for (LiveData<?> d : data) assertTrue(d.hasObservers());
        screen.pause().stop().destroy();
        for (LiveData<?> d : data) assertFalse(d.hasObservers());
    }

    @Test
    public void keepLiveServiceShowsTextAndStops() {
        // create alone must already post a foreground notification titled with the app name and
        // with no text.
        ServiceController<KeepLiveService> service = Robolectric.buildService(KeepLiveService.class).create();
        ShadowService shadow = shadowOf(service.get());
        Bundle extras = shadow.getLastForegroundNotification().extras;
        assertEquals(app.getString(R.string.app_name), String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertNull(extras.getCharSequence(Notification.EXTRA_TEXT));

        // A SHOW intent replaces the notification text with its TEXT_CONTENT; the last two
        // arguments are flags 0 and start ids 1 and 2.
        service.withIntent(new Intent(SHOW).putExtra("TEXT_CONTENT", "Start following")).startCommand(0, 1);
        extras = shadow.getLastForegroundNotification().extras;
        assertEquals(app.getString(R.string.app_name), String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Start following", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The stop action must both leave the foreground and stop the service.
        service.withIntent(new Intent("com.fenvara.intellitrackstopforeground_action")).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }
}

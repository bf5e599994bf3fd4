/*
 * Base activity that turns tracked face positions into turn and stop commands through MyApp, and
 * launches an external app chosen by the user. Each frame's faces arrive in onFacesDetected. There
 * the first face's horizontal offset from the image centre becomes a left or right command with a
 * speed level, or a stop. Follow state, facing mode and performance mode come from the
 * CameraLiveController view model that initData creates and observes. Launching an app can first
 * prompt for usage access: pendingAction carries the launch across the settings screen until
 * onResume, and pendingReturn sends this task to the back on the next onStop.
 */
package com.fenvara.live360;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.livecamera.CameraLiveController;
import app.livecamera.CameraLiveViewModel;
import app.livecamera.usage.BooleanUtils;
import app.livecamera.usage.PackageUsageHelper;
import app.livecamera.usage.SystemUtils;
import app.tracker.engine.TrackerEngine;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.keep.KeepAliveHelper;
import com.fenvara.live360.keep.KeepLiveService;
import com.fenvara.live360.util.AppLauncher;
import com.fenvara.live360.util.ChinaAppPackages;
import com.fenvara.live360.util.Logger;
import com.fenvara.live360.widget.LiveAppDialog;

import java.util.Iterator;
import java.util.List;

import trackingsoft.tracking.TrackedFace;

/**
 * Subclasses supply isFollowActive, which decides whether a change in the camera-active state
 * shows a toast and a service notification.
 */
public abstract class HandleFaceActivity extends FaceTrackingActivity {
    private CameraLiveController followViewModel;
    private TrackerEngine faceTracker;
    /**
     * Set true only when the launched app is ChinaAppPackages.wechatPackage; onFacesDetected then
     * drops faces shorter than 30% of the image height or narrower than 79.704 px.
     */
    private boolean filterSmallFaces = false;

    private Runnable pendingAction = null; // 获得权限后待执行的操作
    private boolean pendingReturn = false; // 启动外部应用后，在 onStop 时退到后台
    /**
     * Stays null until the view model's observer delivers a value, and null counts as not low
     * performance.
     */
    private CameraLiveController.PerformanceMode performanceMode = null;

    /**
     * Whether the previous following frame still had a face; a change from true to false schedules
     * the delayed stop.
     */
    private boolean faceWasDetected = false;

    /**
     * True while a delayed stop is scheduled and has not been cancelled by a face coming back or
     * by an in-zone stop.
     */
    private boolean stopDelayed = false;

    /**
     * A null LiveData value reads as false, so following stays off until the view model publishes
     * true.
     */
    private boolean isFollowEnabled() {
        return BooleanUtils.unboxOrFalse(followViewModel.getCameraActive().getValue());
    }

    /**
     * In AUTO mode the reported lens decides, and an unknown lens counts as front; any explicit
     * mode other than BACK counts as front.
     */
    private boolean isFrontFacing() {
        CameraLiveController.FacingMode mode = followViewModel.getFacingMode().getValue();
        if (mode == CameraLiveController.FacingMode.AUTO) {
            Integer cameraFacing = followViewModel.getCameraFacing();
            if (cameraFacing == null) return true;
            return cameraFacing == CameraCharacteristics.LENS_FACING_FRONT;
        }
        return mode != CameraLiveController.FacingMode.BACK;
    }

    private boolean isLowPerformance() {
        return CameraLiveController.PerformanceMode.LOW_PERFORMANCE == performanceMode;
    }

    abstract protected boolean isFollowActive();

    // 方向控制
    protected void startTurning() {
        MyApp.getInstance().onTurningStarted();
    }

    protected void stopTurning() {
        MyApp.getInstance().onTurningStopped();
    }

    /**
     * Stores the action so onResume can run it once the user comes back from the usage-access
     * settings screen; a second call replaces the first action.
     */
    private void requestPermissionThen(Runnable action) {
        this.pendingAction = action;
        PackageUsageHelper.openUsageSettings(getActivity());
    }

    private void sendStopCommand() {
        Log.i("cmd", "sendBleStopCommand: stop");
        MyApp.getInstance().sendCommand(MyApp.Motion.STOP, 0);
    }

    private void sendTurnCommand(int width, float faceWidth, float offsetRatio, float stopThreshold, boolean shouldTurnLeft, boolean front) {
        // Turn direction is flipped when the camera is not front-facing.
        if (!front) {
            shouldTurnLeft = !shouldTurnLeft;
        }
        int levelCount = MyApp.getInstance().getLevelCount();
        int level = 0;

        // Offsets of a quarter of the view width or more map to level 0.
        if (offsetRatio >= 0.25f) {
            level = 0;
        } else {
            // Maps offsets between stopThreshold and 0.25 linearly onto levelCount down to 0.
            // Example: levelCount 10, stopThreshold 0.01, offset 0.13 gives 10 - 0.12*10/0.24 = 5.
            // An offset just above the threshold gives about levelCount.
            level = Math.round(levelCount - (offsetRatio - stopThreshold) * levelCount / (0.25F - stopThreshold));
        }
        Logger.log("level=" + level);

        MyApp.Motion motion = shouldTurnLeft ? MyApp.Motion.LEFT : MyApp.Motion.RIGHT;
        MyApp.getInstance().sendCommand(motion, level);
    }

    @Override
    protected void initData() {
        super.initData();

        // The view model is created and started before any observer attaches to its LiveData.
        this.followViewModel = createViewModel(CameraLiveViewModel.class);
        followViewModel.start();

        // 监听强制启用跟随状态变化
        followViewModel.getForceEnableState().observeWith(getObserverRegistry(), new Observer<CameraLiveController.ForceEnableState>() {
            @Override
            public void onChanged(CameraLiveController.ForceEnableState forceEnableState) {
                if (forceEnableState == null) return;
                switch (forceEnableState) {
                    case AUTO_ENABLE_BASED_ON_CAMERA:
                    case FORCE_ENABLE: {
                        break;
                    }
                    default: {
                        Log.e("HandleFaceActivity", "not handle followMode=" + forceEnableState);
                    }
                    break;
                }
            }
        });
        // 监听是否允许跟随变化
        followViewModel.getCameraActive().observeWith(getObserverRegistry(), new Observer<Boolean>() {
            // Starts as null, so the first delivered value counts as a change and can show the
            // notification.
            private Boolean lastValue = null;

            @Override
            public void onChanged(Boolean enabled) {
                if (lastValue != enabled && isFollowActive()) {
                    showFollowNotification(BooleanUtils.unboxOrFalse(enabled));
                }
                lastValue = enabled;
            }
        });
        // 监听摄像头朝向模式变化
        followViewModel.getFacingMode().observeWith(getObserverRegistry(), new Observer<CameraLiveController.FacingMode>() {
            @Override
            public void onChanged(CameraLiveController.FacingMode facingMode) {
            }
        });
        // 监听性能模式变化
        followViewModel.getPerformanceMode().observeWith(getObserverRegistry(), new Observer<CameraLiveController.PerformanceMode>() {
            @Override
            public void onChanged(CameraLiveController.PerformanceMode performanceMode) {
                // Cached here so isLowPerformance can read it on each frame and in processImage.
                HandleFaceActivity.this.performanceMode = performanceMode;
            }
        });
    }

    /**
     * Both branches target KeepLiveService and differ only in the text. The text reaches the
     * service through the action string and the TEXT_CONTENT extra.
     */
    private void showFollowNotification(boolean enabled) {
        String followTxt;
        Intent intent;
        if (enabled) {
            followTxt = getResources().getString(R.string.start_follow);
            postShortToast(followTxt);
            intent = new Intent(this, KeepLiveService.class);
        } else {
            followTxt = getResources().getString(R.string.stop_follow);
            postShortToast(followTxt);
            intent = new Intent(this, KeepLiveService.class);
        }
        intent.setAction("com.fenvara.intellitrackaction_show_notification");
        intent.putExtra("TEXT_CONTENT", followTxt);
        KeepAliveHelper.launchOrStartService(getActivity(), intent);
    }

    private void saveDenyForever() {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // isDenyForever reads this same key, so checkPermissionOrPrompt skips its dialog from then
        // on.
        prefs.edit().putBoolean("DENY_FOREVER_USAGE_ACCESS", true).apply();
    }

    /**
     * 通用权限检查逻辑
     *
     * @param action 需要实现的具体操作
     * @return true: 已处理（已执行操作或已弹出对话框）; false: 无需检查，可以直接执行后续逻辑
     */
    private boolean checkPermissionOrPrompt(Runnable action) {
        // Where usage access is not required, this returns false and the caller runs the action
        // itself.
        if (!SystemUtils.requiresUsageAccess()) {
            return false;
        }

        // 已获得使用情况访问权限
        if (PackageUsageHelper.hasUsageAccess(getActivity())) {
            // With access already granted, or after a stored permanent denial, the action runs at
            // once and true is returned.
            action.run();
            return true;
        }
        // 用户已选择永久拒绝
        if (isDenyForever()) {
            action.run();
            return true;
        }
        String appName = getResources().getString(R.string.app_name);
        String message = getResources().getString(R.string.tips_auto_enable_follow_and_usage_permission, appName);
        // 显示权限请求对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(R.string.deny_forever, (DialogInterface dialog, int which) -> {
            saveDenyForever();
            action.run();
        });
        builder.setNegativeButton(R.string.deny, (DialogInterface dialog, int which) -> {
            action.run();
        });
        builder.setPositiveButton(R.string.grant, (DialogInterface dialog, int which) -> requestPermissionThen(action));
        builder.setCancelable(false);
        builder.show();
        return true;
    }

    private boolean isDenyForever() {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        return prefs.getBoolean("DENY_FOREVER_USAGE_ACCESS", false);
    }

    @Override
    protected void onFacesDetected(Bitmap bitmap, int imgWidth, int imgHeight, List<TrackedFace> facesArray, int facePose) {
        boolean front = isFrontFacing();
        // While follow is off or the view model is waiting, each frame sends a stop regardless of
        // faces.
        if (!isFollowEnabled() || getFollowViewModel().isWaiting()) {
            // 没有启动追踪，停止转动
            sendStopCommand();
        } else {
            // ============ 过滤过小（过远）的人脸 ===============
            if (filterSmallFaces) {
                // Faces are removed from the caller's list in place, so later code sees only the
                // remaining ones.
                Iterator<TrackedFace> iterator = facesArray.iterator();
                float minFaceWidth = 79.704F;
                while (iterator.hasNext()) {
                    TrackedFace face = iterator.next();
                    if (face.height < imgHeight * 0.3 || face.width < minFaceWidth) {
                        iterator.remove();
                    }
                }
            }
            boolean hasFace = !facesArray.isEmpty();
            boolean hadFace = faceWasDetected;

            if (hasFace){
                faceWasDetected = true;
                stopDelayed = false;
                // 只跟随第一张人脸
                TrackedFace face = facesArray.get(0);
                // For facePose 2 or 3, the horizontal extent is imgHeight, and the turn direction
                // is inverted below.
                int viewImgWidth = (facePose == 2 || facePose == 3) ?
                        imgHeight : imgWidth;
                int faceCenterX = (face.left + face.right) / 2;
                // Positive means the face is left of centre. Example: width 640 and centre x 200
                // give (320-200)/640 = 0.1875, a left turn. A centre x of 480 gives -0.25, a right
                // turn at level 0.
                float horizontalRatio = (float) (viewImgWidth / 2 - faceCenterX) / viewImgWidth;
                // Low performance widens the dead zone from 1% to 5% of the width, so small
                // offsets stop instead of turning.
                float stopThreshold = isLowPerformance() ? 0.05F : 0.01F;

                // 判断是否需要向左转动
                boolean shouldTurnLeft = horizontalRatio > 0;
                // 判断是否需要交换左右
                if (facePose == 2 || facePose == 3) {
                    shouldTurnLeft = !shouldTurnLeft;
                }
                horizontalRatio = Math.abs(horizontalRatio);
                if (horizontalRatio > stopThreshold) {
                    sendTurnCommand(viewImgWidth, (face.right - face.left), horizontalRatio, stopThreshold, shouldTurnLeft, front);
                    // 启动转动模式
                    Logger.log("turn left or right");
                    startTurning();
                } else if (horizontalRatio <= stopThreshold) {
                    // Inside the dead zone, this stops at once and clears stopDelayed so a pending
                    // delayed stop does nothing.
                    sendStopCommand();
                    // 停止转动
                    stopTurning();
                    stopDelayed = false;
                    Logger.log("turn stop");
                }
            } else {
                faceWasDetected = false;
                // A lost face schedules one stop after the follow delay instead of stopping at
                // once. A face that comes back before then clears stopDelayed so the scheduled
                // stop is skipped.
                if (hadFace && !stopDelayed){  // 刚失去目标，延迟后再停止
                    new Handler(getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is rechecked at run time because a returning face
                                    // or an in-zone stop may have cleared it during the delay.
                                    if (stopDelayed){
                                        sendStopCommand();
                                    }
                                    stopDelayed = false;
                                }
                            }, MyApp.getInstance().getFollowDelay());
                    // Set after posting; a face reappearing in a later frame resets it to false
                    // before the runnable fires.
                    stopDelayed = true;
                }
            }
            // The bitmap is recycled only on the following path, after all face data has been
            // read.
            bitmap.recycle();
        }
    }

    @Override
    protected void processBitmap(Bitmap bitmap) {
        super.processBitmap(bitmap);
    }

    @Override
    protected void processImage(Image image) {
        // Times only this frame's processing so the sleep makes up the rest of the 50 ms.
        long start = System.currentTimeMillis();
        super.processImage(image);
        if (isLowPerformance()) {
            // 两帧间隔至少50毫秒
            long time = 50L - (System.currentTimeMillis() - start);
            if (time > 0) SystemClock.sleep(time);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // 创建并初始化跟踪引擎
        this.faceTracker = new TrackerEngine();
        this.faceTracker.initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查是否需要处理待处理的操作
        if (pendingAction != null) {
            // 检查权限是否已授予
            boolean hasPermission = PackageUsageHelper.hasUsageAccess(getActivity());
            // 根据权限状态执行不同操作
            if (hasPermission) {
                // Cleared after running so the action happens once, even if onResume is called
                // again.
                pendingAction.run();
                pendingAction = null;
            } else {
                // Without access, the dialog still runs the action through its only button, and it
                // cannot be dismissed otherwise.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.tips_auto_enable_follow_and_usage_permission_not_granted);
                builder.setPositiveButton(R.string.start_follow, (DialogInterface dialog, int which) -> {
                    pendingAction.run();
                    pendingAction = null;
                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // pendingReturn is set after starting another app; when that app covers this activity, the
        // whole task moves to the back.
        if (pendingReturn) {
            moveTaskToBack(true);
            pendingReturn = false;
        }
    }

    protected final void setFollowEnabled(boolean enabled) {
        // The cameraActive observer in initData reacts to the resulting change with a toast and a
        // notification.
        followViewModel.setLiveEnabled(enabled);
    }

    protected CameraLiveController getFollowViewModel() {
        return followViewModel;
    }

    protected void launchSelectedApp(LiveAppDialog.AppItem item) {
        // Only this package turns on small-face filtering; any other selection turns it off.
        if (ChinaAppPackages.wechatPackage.equals(item.getPackageName())) {
            filterSmallFaces = true;
        } else {
            filterSmallFaces = false;
        }
        if (item.getType() == LiveAppDialog.AppItem.TYPE_CAMERA) {
            // 启动系统相机APP
            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(item.getPackageName());
            int sdk = Build.VERSION.SDK_INT;
            // The front-camera extra is added from API 22 on, and API 26+ also adds the newer key.
            // Earlier versions request the back lens. The extra takes Camera.CameraInfo's facing.
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk < Build.VERSION_CODES.O) {
                // 设置前置摄像头参数
                launchIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else if (sdk >= Build.VERSION_CODES.O) {
                // 设置前置摄像头参数（兼容Android 8.0以上）
                launchIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                launchIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            } else {
                launchIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            // 创建启动APP的回调Runnable
            Runnable action = () -> {
                // 启动系统相机APP
                startActivity(launchIntent);
                pendingReturn = true;
            };
            // False means no check was needed, so the camera app starts immediately without
            // enabling follow here. True means the action ran or will run from the dialog or
            // settings, and follow is switched on now.
            if (!checkPermissionOrPrompt(action)) {
                action.run();
            } else {
                setFollowEnabled(true);
            }
        } else if (item.getType() == LiveAppDialog.AppItem.TYPE_CUSTOM) {
            // Matches activities that can be launched from the home screen; the list order gives
            // the dialog item indexes.
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // 只列出可从桌面启动的应用
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
            // 转换为 Android 支持的字符串数组
            String[] appNames = new String[activities.size()];
            // appNames[i] is the label for activities[i], so the chosen index maps straight back
            // to its ResolveInfo.
            for (int i = 0; i < activities.size(); i++) {
                ResolveInfo resolveInfo = activities.get(i);
                // 获取应用名称
                appNames[i] = resolveInfo.loadLabel(getPackageManager()).toString();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // 设置对话框标题
            builder.setTitle(R.string.app_list_custom_tips);
            // 单选列表
            builder.setSingleChoiceItems(appNames, -1, (DialogInterface dialog, int which) -> {
                ResolveInfo resolveInfo = activities.get(which);
                String packageName = resolveInfo.activityInfo.packageName;
                dialog.dismiss();
                AppLauncher.launchApp(getActivity(), packageName);
                pendingReturn = true;
            });
            // 显示弹出框
            builder.show();
        } else {
            // Any other item type launches its package directly without a permission check.
            AppLauncher.launchApp(getActivity(), item.getPackageName());
            pendingReturn = true;
        }
    }
}

/*
 * Shows a live camera preview through a switchable beauty filter and takes photos, either from the
 * shutter button or after a countdown started by device turn events. DefaultCameraController
 * pushes each frame into MyGPUImageView, which renders it through either beautyFilterGroup or
 * plainFilterGroup. Turn value 2 from the app's direction LiveData starts a chain of main-thread
 * handler messages, 1000 to 1003, that ends in takePicture; turn value 1 cancels that chain.
 * takePicture captures the view on a worker thread and hands the bitmap to SavePicTask, which
 * saves it, plays the shutter sound, media-scans the file and reports the outcome in a toast.
 * lastCaptureTime is shared by the manual and countdown paths and rate-limits both of them.
 */
package com.fenvara.live360;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.livecamera.CameraLiveController;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.fenvara.intellitrack.R;
import com.fenvara.live360.events.DevTurnEvent;
import com.fenvara.live360.gpuimage.FrameRenderer;
import com.fenvara.live360.gpuimage.MyGPUImageView;
import com.fenvara.live360.gpuimage.adjust.LevelAdjustFilter;
import com.fenvara.live360.util.ImageSaver;
import com.fenvara.live360.util.Logger;
import com.fenvara.live360.util.SeekBarListenerAdapter;
import com.fenvara.live360.video.DefaultCameraController;
import com.fenvara.live360.video.VideoSource;
import com.fenvara.live360.widget.VideoButton;
import com.fenvara.module.widget.BleDevStateView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

public class CameraActivity extends BatteryActivity {

    // common
    private ImageView backButton;

    // camera
    private ImageButton cameraSwitchButton;

    // photo
    private VideoButton videoButton;

    // preview
    private ImageView albumButton;

    // magic enhancement -----------------------------------------------------
    private ImageButton magicButton;
    /**
     * Records which of beautyFilterGroup or plainFilterGroup is currently set on gpuImageView.
     */
    private boolean useBeautyFilter = false;
    /**
     * Holds exactly one LevelAdjustFilter at index 0, and getBeautyFilter reads it from that
     * position.
     */
    private jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup beautyFilterGroup;
    /**
     * Passthrough group holding a single plain GPUImageFilter; it is shown while the beauty filter
     * is off.
     */
    private jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup plainFilterGroup;
    private SeekBar levelSeekBar;
    private SeekBar strengthSeekBar;
    private LinearLayout magicParamsLayout;

    // intelligent snapshot ----------------------------------------------
    private Switch switch321;
    private TextView countText;
    /**
     * 拍照操作的线程
     */
    private HandlerThread captureThread;
    /**
     * Created in observeCaptureState on the calling thread's looper. It carries only the countdown
     * messages 1000 to 1003, so clearing all of its messages stops a countdown and touches nothing
     * else.
     */
    private Handler handler;
    /**
     * 上次拍照的时间
     */
    private long lastCaptureTime = 0;

    /**
     * Set when a countdown starts and cleared when its last step runs or when cancelDelayTakePic
     * runs. While it is set, further turn events do not restart the countdown.
     */
    private boolean takePicPending = false;

    // 1000: 提示开始拍照; 1001、1002、1003: 依次显示倒计时 3、2、1
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each step schedules the next one 1000 ms later. The toast shows at 0 s, "3" at about
            // 1 s, "2" at about 2 s, and "1" together with the shot at about 3 s.
            if (msg.what == 1000) {
                postShortToast(getResources().getString(R.string.start_camera));
                handler.sendEmptyMessageDelayed(1001, 1000);
            } else if (msg.what == 1001) {
                showCountdown("3");
                handler.sendEmptyMessageDelayed(1002, 1000);
            } else if (msg.what == 1002) {
                showCountdown("2");
                handler.sendEmptyMessageDelayed(1003, 1000);
            } else if (msg.what == 1003) {
                showCountdown("1");
                // takePicture can still refuse the shot, for being too soon or for lacking storage
                // permission. The pending flag is cleared either way, so the next turn event can
                // start a fresh countdown.
                takePicture();
                takePicPending = false; //拍照完成,下次收到推送允许再次执行操作
            }

            // Returning false lets the Handler's own handleMessage run as well; it is not
            // overridden, so nothing more happens.
            return false;
        }
    };

    private void cancelDelayTakePic() {
        // Removes every queued countdown step, not only the next one, so a countdown stopped
        // between digits shows no further digit and takes no picture.
        handler.removeCallbacksAndMessages(null);
        takePicPending = false;
        Logger.log("cancelDelayTakePic");
    }

    // camera
    private VideoSource cameraController;

    private Runnable pendingPermissionAction;

    private MyGPUImageView gpuImageView;

    @Override
    protected boolean isFollowActive() {
        return true;
    }

    private void setBeautyFilterEnabled(boolean enabled) {
        useBeautyFilter = enabled;

        gpuImageView.setFilter(enabled ? beautyFilterGroup : plainFilterGroup);
    }

    /**
     * initFilters gives beautyFilterGroup a LevelAdjustFilter; if entry 0 is any other type, this cast
     * throws ClassCastException.
     */
    private LevelAdjustFilter getBeautyFilter() {
        return (LevelAdjustFilter) beautyFilterGroup.getFilters().get(0);
    }

    /**
     * Converts a camera orientation in degrees to the renderer's rotation. Only exactly 90, 180 or
     * 270 map to a turn; any other value, such as 0 or -90, gives NORMAL.
     */
    private jp.co.cyberagent.android.gpuimage.util.Rotation rotationForDegrees(int rotation) {
        if (rotation == 90) {
            return jp.co.cyberagent.android.gpuimage.util.Rotation.ROTATION_90;
        } else if (rotation == 180) {
            return jp.co.cyberagent.android.gpuimage.util.Rotation.ROTATION_180;
        } else if (rotation == 270) {
            return jp.co.cyberagent.android.gpuimage.util.Rotation.ROTATION_270;
        } else {
            return jp.co.cyberagent.android.gpuimage.util.Rotation.NORMAL;
        }
    }

    private void initFrontBackCamera() {
        // FRONT and AUTO leave the camera as it is. BACK, or any other non-null value, restarts
        // the back camera and applies its rotation. A null mode is only logged.
        CameraLiveController.FacingMode cameraFacing = getFollowViewModel().getFacingMode().getValue();
        if (cameraFacing == null) {
            Logger.log("initFrontBackCamera not handle CameraFacingMode");
        } else {
            boolean isCameraFront;
            if (cameraFacing == CameraLiveController.FacingMode.FRONT) {
                isCameraFront = true;
            } else if (cameraFacing == CameraLiveController.FacingMode.BACK) {
                isCameraFront = false;
            } else if (cameraFacing == CameraLiveController.FacingMode.AUTO) {
                return;
            } else {
                isCameraFront = false;
            }

            if (isCameraFront) {
                return;
            }

            // The stream is stopped and the image cleared, so the stopped stream's last frame does
            // not stay on the view.
            cameraController.stop();
            gpuImageView.getGPUImage().clearImage();
            getFollowViewModel().setFacingMode(CameraLiveController.FacingMode.BACK);
            // For the back camera the last flag is false; the front camera path passes true, so
            // the two lenses are rendered with different flips.
            gpuImageView.getGPUImage().setRotation(rotationForDegrees(cameraController.getOrientation(false)), false, false);
        }
    }

    private void initFilters() {
        useBeautyFilter = false;
        beautyFilterGroup = new jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup();
        beautyFilterGroup.addFilter(new LevelAdjustFilter());
        plainFilterGroup = new jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup();
        plainFilterGroup.addFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter());

        // useBeautyFilter was just set to false, so the plain group is shown until initViews calls
        // setBeautyFilterEnabled(true).
        gpuImageView.setFilter(useBeautyFilter ? beautyFilterGroup : plainFilterGroup);
        // Both bars span 0 to 100 and start at the filter's current percent. Setting progress here
        // does not write back into the filter, because the listeners act only on user changes.
        levelSeekBar.setMax(100);
        levelSeekBar.setProgress(getBeautyFilter().getPercent());
        strengthSeekBar.setMax(100);
        strengthSeekBar.setProgress(getBeautyFilter().getPercent());
    }

    //region button click

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onAlbumClick(View v) {
        try {
            // Asks for a chooser over apps in the gallery category. Any exception while starting
            // it is caught and shown as an error toast.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            startActivity(Intent.createChooser(intent, ""));

        } catch (Exception e) {
            e.printStackTrace();
            postLongToast("Error!");
        }
    }

    //endregion

    //region resume

    private void resetFilterParams() {
        // Puts both filter values at the middle of the 0 to 100 range. Only the filter changes;
        // the seek bars keep whatever positions they have.
        getBeautyFilter().setPercent(50);
        getBeautyFilter().setStrengthPercent(50);
    }

    /**
     * Runs later as the deferred action from initData, so it checks the camera permission again
     * and does nothing if the permission is still missing.
     */
    private void initCameraIfPermitted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initFrontBackCamera();
        }
    }
    //endregion

    //region View 初始化

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Override
    protected BleDevStateView getBatteryView() {
        return findViewById(R.id.view_ble_dev_state);
    }

    private void hideCountView() {
        countText.setVisibility(View.INVISIBLE);
    }

    private boolean loadSwitchState() {
        // A missing key counts as enabled, so the countdown switch starts on until the user turns
        // it off and onDestroy saves that state.
        return SPUtils.getInstance().getBoolean("ENABLED_321", true);
    }

    private void observeCaptureState() {
        handler = new Handler(handlerCallback);

        //拍照状态监测
        MyApp.getInstance().getDirectionLiveData().observe(this, new androidx.lifecycle.Observer<DevTurnEvent>() {

            // Starts at the moment the observer is created, so a turn event within the first 2 s
            // of registering is ignored. It is advanced only when a trigger passes the check
            // below.
            private long lastTriggerTime = System.currentTimeMillis();

            @Override
            public void onChanged(DevTurnEvent turnEvent) {
                //两秒内不重复触发拍照
                long diffTime = System.currentTimeMillis() - lastTriggerTime;
                // Only turn value 2 triggers, at most once per 2 s. For example, with triggers at
                // 3.0 s and 4.5 s the second is dropped (1.5 s), while one at 5.1 s passes (2.1
                // s). The time is stamped even when tryStartDelayedCapture then returns early.
                if (diffTime > 2000 && turnEvent.getDevTurn() == 2) {
                    tryStartDelayedCapture();
                    lastTriggerTime = System.currentTimeMillis();
                }

                // Turn value 1 cancels a running countdown no matter how long ago the last trigger
                // was.
                if (turnEvent.getDevTurn() == 1) {
                    cancelDelayTakePic();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        // Keeps the screen on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gpuImageView = findViewById(R.id.giv_gpuimage);
        switch321 = findViewById(R.id.sw_321);
        magicButton = findViewById(R.id.ib_main_magic);
        cameraSwitchButton = findViewById(R.id.ib_main_camera_switch);
        levelSeekBar = findViewById(R.id.seekbar_a);
        strengthSeekBar = findViewById(R.id.seekbar_b);
        videoButton = findViewById(R.id.vb_video);

        backButton = findViewById(R.id.iv_back);
        albumButton = findViewById(R.id.iv_album);
        countText = findViewById(R.id.tv_count);

        magicParamsLayout = findViewById(R.id.ll_content_magic_params);

        backButton.setOnClickListener(this::onBackClick);
        albumButton.setOnClickListener(this::onAlbumClick);

        levelSeekBar.setOnSeekBarChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the filter; programmatic setProgress calls are ignored
                // here.
                if (fromUser) {
                    getBeautyFilter().setPercent(progress);
                }
            }
        });

        strengthSeekBar.setOnSeekBarChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    getBeautyFilter().setStrengthPercent(progress);
                }
            }
        });

        //开关美化参数设置
        magicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMagicParams();
            }
        });

        //摄像头切换
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraController.stop();
                gpuImageView.getGPUImage().clearImage();
                // Only a current BACK mode switches to the front camera; FRONT, AUTO or null all
                // switch to the back camera.
                boolean toFront = getFollowViewModel().getFacingMode().getValue() == CameraLiveController.FacingMode.BACK;

                if (toFront) {
                    getFollowViewModel().setFacingMode(CameraLiveController.FacingMode.FRONT);
                    gpuImageView.getGPUImage().setRotation(rotationForDegrees(cameraController.getOrientation(true)), false, true);
                } else {
                    getFollowViewModel().setFacingMode(CameraLiveController.FacingMode.BACK);
                    gpuImageView.getGPUImage().setRotation(rotationForDegrees(cameraController.getOrientation(false)), false, false);
                }
                // Posted after the facing mode, so the camera reopens on the lens it names.
                gpuImageView.post(() -> cameraController.setPreviewSize(gpuImageView.getWidth(), gpuImageView.getHeight()));
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Frames arrive either as bitmaps or as raw preview bytes with their size, and both go
        // straight to the GPU view, which draws them through the active filter group.
        cameraController = new DefaultCameraController(this);
        cameraController.setFrameCallback(new VideoSource.FrameCallback() {
            @Override
            public void onFrame(Bitmap bitmap) {
                gpuImageView.setImage(bitmap);
            }

            @Override
            public void onRawFrame(byte[] bytes, int previewWidth, int previewHeight) {
                gpuImageView.updatePreviewFrame(bytes, previewWidth, previewHeight);
            }
        });

        gpuImageView.getGPUImage().getRenderer().setOnFrameCaptureListener(new FrameRenderer.OnFrameCaptureListener() {
            @Override
            public void onFrameCaptured(int width, int height, IntBuffer argb) {
                // Copies width × height ARGB ints out of the buffer. For example, 1280 × 720 needs
                // 921,600 ints remaining from the buffer's position, or get throws
                // BufferUnderflowException.
                int[] pixels = new int[width * height];
                argb.get(pixels);
                processBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            }
        });
        gpuImageView.getGPUImage().setRotation(rotationForDegrees(cameraController.getOrientation(true)), false, true);
        // Continuous mode redraws every frame rather than only on request, so a live preview keeps
        // updating.
        gpuImageView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Must run before setBeautyFilterEnabled, which dereferences beautyFilterGroup.
        initFilters();
        // Started here and stopped with quitSafely in onDestroy.
        captureThread = new HandlerThread("capture");
        captureThread.start();
        new Handler(captureThread.getLooper());

        // Creates the countdown handler and registers the turn observer; tryStartDelayedCapture
        // and cancelDelayTakePic both use that handler.
        observeCaptureState();
        setBeautyFilterEnabled(true);
        new Handler(getMainLooper()).postDelayed(() -> {
            resetFilterParams();
        }, 500);

        // Restores the saved switch state; it is written back only in onDestroy.
        switch321.setChecked(loadSwitchState());
    }

    public void playShutterSound() {
        // Makes a new MediaActionSound on every call; SavePicTask calls this from its background
        // work for each save.
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    @Override
    protected void initData() {
        super.initData();

        // Without camera permission, camera setup is parked in pendingPermissionAction until
        // onResume finds the permission granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = this::initCameraIfPermitted;
        } else {
            initFrontBackCamera();
        }
    }

    @Override
    protected void onDestroy() {
        saveSwitchState(switch321.isChecked());
        captureThread.quitSafely();
        super.onDestroy();
    }

    private void saveSwitchState(boolean checked) {
        SPUtils.getInstance().put("ENABLED_321", checked);
    }

    @Override
    protected void onPause() {
        // Stops the frame stream and marks the follow view model as waiting. onResume clears that
        // flag only when the camera permission is held.
        cameraController.stop();
        getFollowViewModel().setWaiting(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is set up on grant here; the else branch below does the setup on a resume
            // where the permission is already held.
            PermissionUtils.permission(Manifest.permission.CAMERA)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                        }

                        @Override
                        public void onDenied() {
                            postLongToast(getResources().getString(R.string.deny));
                        }
                    })
                    .request();
        } else {
            // The view's size is known only after layout. If layout is complete with none pending,
            // the preview size is set now; otherwise it is set on the next layout change.
            if (ViewCompat.isLaidOut(gpuImageView) && !gpuImageView.isLayoutRequested()) {
                cameraController.setPreviewSize(
                        gpuImageView.getWidth(),
                        gpuImageView.getHeight()
                );
            } else {
                gpuImageView.addOnLayoutChangeListener(
                        new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // The listener removes itself first, so it sets the preview size
                                // only once.
                                gpuImageView.removeOnLayoutChangeListener(this);
                                cameraController.setPreviewSize(
                                        gpuImageView.getWidth(),
                                        gpuImageView.getHeight()
                                );
                            }
                        }
                );
            }

            clearCountView();
            getFollowViewModel().setWaiting(false);

            // Runs once: the field is cleared before posting, so a later resume will not repeat
            // it. Any exception from the action is only printed.
            if (pendingPermissionAction != null) {
                Runnable runnable = pendingPermissionAction;
                pendingPermissionAction = null;
                new Handler(getMainLooper()).postDelayed(() -> {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, 100);
            }
        }
    }

    private void clearCountView() {
        countText.setVisibility(View.INVISIBLE);
    }

    //endregion

    //region 智能抓拍

    private void showCountdown(String countStr) {
        countText.setText(countStr);
        countText.setVisibility(View.VISIBLE);
        // Each digit hides after 800 ms, before the next one arrives 1000 ms after it, so the
        // digits blink rather than stay on screen.
        countText.postDelayed(() -> hideCountView(), 800);
    }

    /**
     * 倒计时后拍照；开关关闭、正在倒计时或距上次拍照不足5秒时忽略
     */
    private void tryStartDelayedCapture() {
        if (!switch321.isChecked()) {
            return;
        }

        //已经在执行拍照,再次忽略
        if (takePicPending) {
            return;
        }

        //如果在抓拍文件时间间隔5秒内，不允许拍照
        long diffTime = System.currentTimeMillis() - lastCaptureTime;
        // For example, after a shot at 10.0 s a turn at 13.0 s is ignored (3 s), while one at 15.5
        // s starts a countdown.
        if (diffTime < 5 * 1000) {
            return;
        }

        takePicPending = true;

        // Any leftover steps are cleared before the first message, so only one countdown chain is
        // ever queued.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1000);
    }

    /**
     * Both manual and countdown shots end here, and a shot taken under 1.2 s after the last one is
     * refused with a toast. lastCaptureTime is set only after both the time check and the storage
     * permission check pass, so a refused shot does not delay the next one.
     */
    private void takePicture() {
        //距上次拍照不足1.2秒时提示操作过快
        if (System.currentTimeMillis() - lastCaptureTime < 1200) {
            postLongToast(getResources().getString(R.string.pic_take_pic_too_fast));
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When storage permission is missing, the request is made and this shot is dropped;
            // the empty onGranted does not retry it.
            PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {

                        }

                        @Override
                        public void onDenied() {
                            postLongToast(getResources().getString(R.string.deny));
                        }
                    })
                    .request();
            return;
        }

        // Stamped before the capture starts, so a second tap during a slow save is already
        // refused.
        lastCaptureTime = System.currentTimeMillis();

        // capture() blocks and can be interrupted, so it runs on its own thread. If it is
        // interrupted, a null bitmap is passed on to the save task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = gpuImageView.capture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                new SavePicTask(getActivity(), false).execute(bitmap);
            }
        }).start();

    }

    private void toggleMagicParams() {
        // Toggles between VISIBLE and INVISIBLE, so the hidden panel still takes up its space in
        // the layout.
        magicParamsLayout.setVisibility(magicParamsLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 保存抓拍文件
     */
    class SavePicTask extends AsyncTask<Bitmap, Void, String> {
        /**
         * Held weakly so the task does not keep a closed activity alive; every read may return
         * null.
         */
        private WeakReference<Context> contextRef;

        public SavePicTask(Context context, Boolean toggleResetDir) {
            contextRef = new WeakReference<>(context);
        }

        private void showToastRes(Context context, int strRes) {
            // Once the activity is gone, the app shows the message.
            Toast.makeText(context != null ? context : MyApp.getInstance(), strRes, Toast.LENGTH_LONG).show();
        }

        private void showToastText(Context context, String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Log.d("CameraActivity", "SavePicTask doInBackground enter");

            // An empty argument list returns a message that is neither empty nor an absolute path,
            // so onPostExecute shows it as a plain toast.
            if (bitmaps.length == 0) {
                return "captureResult arrayLength is 0";
            }

            Bitmap bitmap = bitmaps[0];

            // A null result means the image went to the system album without a file. An existing
            // file yields its absolute path; a file that does not exist leaves the result empty,
            // which onPostExecute reports as a failure.
            File file = ImageSaver.saveBitmap(contextRef.get(), bitmap);
            Log.d("CameraActivity", "SavePicTask doInBackground finish");

            String absolutePath = "";
            Context context = contextRef.get();

            // Plays on this background thread after saving, for every outcome except an empty
            // argument list.
            playShutterSound();

            if (file == null) {
                if (context != null) {
                    return context.getResources().getString(R.string.pic_save_saved_to_system_album);
                } else {
                    return "Saved to phone album";
                }
            } else if (file.exists()) {
                absolutePath = file.getAbsolutePath();
            }
            return absolutePath;
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(filename);
            // An empty result means no usable file was written.
            if (TextUtils.isEmpty(filename)) {
                showToastRes(contextRef.get(), R.string.pic_save_fail);
                return;
            }

            // If the activity is gone, the saved file is deleted and the failure toast falls back
            // to the application context.
            if (contextRef.get() == null) {
                try {
                    new File(filename).delete();
                } catch (Exception e) {
                }

                showToastRes(contextRef.get(), R.string.pic_save_fail);
                return;
            }

            // The system album message is no path: it is shown as it is, and nothing is scanned.
            if (!new File(filename).isAbsolute()) {
                showToastText(contextRef.get(), filename);
                return;
            }

            try {
                // Scans the file as a JPEG so that gallery apps list it. If scanning throws, the
                // failure toast is shown instead of the path.
                MediaScannerConnection.scanFile(contextRef.get(), new String[]{filename}, new String[]{"image/jpeg"}, null);
            } catch (Exception e) {
                showToastRes(contextRef.get(), R.string.pic_save_fail);
                e.printStackTrace();
                return;
            }

            try {
                // The success message is the resource text followed directly by the absolute path.
                String successText = contextRef.get().getResources().getString(R.string.pic_save_success_and_path) + filename;
                showToastText(contextRef.get(), successText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //endregion
}

package com.fenvara.live360.video;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import androidx.lifecycle.ViewModelProvider;

import app.livecamera.CameraLiveController;
import app.livecamera.CameraLiveViewModel;
import app.livecamera.ViewModelFactory;

import com.fenvara.live360.MyApp;
import com.fenvara.live360.util.Logger;

import java.io.IOException;

/**
 * VideoSource on android.hardware.Camera: opens the lens that the follow facing mode names (the
 * back one for BACK, else the front one; camera 0 when there is none) and hands each NV21 preview
 * frame to frameCallback.onRawFrame.
 */
public class DefaultCameraController extends VideoSource {
    // The preview needs a target; the frames are taken from the preview callback instead.
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private Camera camera;
    private int requestedWidth;
    private int requestedHeight;
    /** The app-wide follow state whose facing mode picks the lens. */
    private final CameraLiveController followState;

    public DefaultCameraController(Context context) {
        followState = new ViewModelProvider(MyApp.getInstance().getViewModelStore(),
                ViewModelFactory.getInstance((Application) context.getApplicationContext())).get(CameraLiveViewModel.class);
    }

    @Override
    public void start() {
        if (camera != null) {
            return;
        }
        camera = Camera.open(findCameraId(followState.getFacingMode().getValue() == CameraLiveController.FacingMode.BACK
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT));
        startPreview();
    }

    @Override
    public void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Restarts the preview at the supported size whose pixel count is nearest to width x height,
     * starting the camera first if it is not running.
     */
    @Override
    public void setPreviewSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
        if (camera == null) {
            start();
        } else {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public boolean isRunning() {
        return camera != null;
    }

    /**
     * NV21 (17).
     */
    @Override
    public int getPreviewFormat() {
        return ImageFormat.NV21;
    }

    /**
     * The sensor orientation of the lens that start opens for that facing (0 with no camera).
     */
    @Override
    public int getOrientation(boolean front) {
        if (Camera.getNumberOfCameras() == 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCameraId(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK), info);
        return info.orientation;
    }

    private int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private void startPreview() {
        Camera.Parameters params = camera.getParameters();
        if (requestedWidth > 0 && requestedHeight > 0) {
            long wanted = (long) requestedWidth * requestedHeight;
            Camera.Size best = null;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (best == null || Math.abs((long) size.width * size.height - wanted)
                        < Math.abs((long) best.width * best.height - wanted)) {
                    best = size;
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
        }
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);

        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Logger.log("setPreviewTexture failed: " + e);
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (frameCallback != null) {
                    frameCallback.onRawFrame(data, width, height);
                }
            }
        });
        camera.startPreview();
    }
}

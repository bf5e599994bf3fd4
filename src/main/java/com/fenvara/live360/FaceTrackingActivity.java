/*
 * Turns camera frames into face-tracking results for subclasses. onCreate copies the tracking
 * model files from assets into the external cache directory and starts a sensor listener that
 * snaps device rotation to 0, 90, 180 or 270 degrees. Each frame goes processImage, then
 * processBitmap, then trackBitmap, which copies the bitmap's pixels into one shared buffer and
 * picks a pose code from the current rotation. It feeds the frame to a portrait or a landscape
 * tracker, each created on first use, and hands the tracker's faces, the bitmap and the pose to
 * onFacesDetected.
 */
package com.fenvara.live360;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.Toast;

import com.fenvara.live360.base.BaseActivity;
import com.fenvara.live360.util.ImageConverter;
import com.fenvara.live360.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import sdk.core.module.vision.DetectorOptions;
import trackingsoft.tracking.FaceTracking;
import trackingsoft.tracking.TrackedFace;

/**
 * 人脸识别界面
 */
public abstract class FaceTrackingActivity extends BaseActivity {
    /**
     * onCreate sets tracking and smoothing on and an interval of 600. Nothing else in this class
     * reads it, so it is left for subclasses.
     */
    protected DetectorOptions detectorOptions;
    private String modelDir = null;
    /**
     * There is one tracker per orientation class. trackBitmap builds each one on the first frame
     * in that orientation with initTracking, and after that only calls updateTracking on it.
     */
    protected FaceTracking portraitTracker = null;
    protected FaceTracking landscapeTracker = null;
    /**
     * One reusable buffer serves every frame. A bitmap's pixel bytes must fit within its
     * 3840*2160-byte capacity, because copyPixelsToBuffer needs room for the whole bitmap.
     */
    private ByteBuffer pixelBuffer = ByteBuffer.allocate(3840 * 2160);

    protected abstract void onFacesDetected(Bitmap bitmap, int width, int height,
                    List<TrackedFace> trackingFaces, int facePose);

    /**
     * Mirrors an asset path onto the file system. If list() returns entries, the path is a folder
     * that is created and walked recursively; an empty list is treated as a file and streamed
     * across in 1 KB chunks. Any exception is printed and swallowed, so callers cannot tell that a
     * copy stopped partway.
     */
    private void copyAssets(Context context, String assetPath, String targetPath) {
        try {
            String[] files = context.getAssets().list(assetPath);
            if (files.length > 0) {
                File targetFile = new File(targetPath);
                // mkdir also returns false when the folder already exists, as on a later launch.
                // The copy goes on anyway, and each file is rewritten.
                if (!targetFile.mkdir()) {
                    Log.d("mkdir", "can't make folder");
                }
                // Recursively copy all files and sub-folders
                for (String file: files) {
                    copyAssets(context, assetPath + "/" + file, targetPath + "/" + file);
                }
            } else {
                File outputFile = new File(targetPath);
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream inputStream = context.getAssets().open(assetPath);
                     FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The FaceTracking asset folder is copied to modelDir, so modelDir must be set before this
     * runs.
     */
    private void copyModels() {
        // Use the Context to get the assets
        copyAssets(this, "FaceTracking", modelDir);
    }

    private OrientationListener orientationListener;
    /**
     * Last snapped rotation in degrees, always one of 0, 90, 180 or 270. It starts at 0, so frames
     * that arrive before any sensor event count as upright portrait.
     */
    private int orientation = 0;

    private class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;  //手机平放时，检测不到有效的角度
            //可以根据不同角度检测处理，这里只检测四个角度的改变
            int newOrientation;
            // Only readings within 10 degrees of a right angle count, and the bounds are strict.
            // Anything between the bands returns early and keeps the last orientation. Example:
            // 355 maps to 0 and 85 maps to 90, while 60 or exactly 100 is ignored.
            if (orientation > 350 || orientation < 10) {
                newOrientation = 0;
            } else if (orientation > 80 && orientation < 100) {
                newOrientation = 90;
            } else if (orientation > 170 && orientation < 190) {
                newOrientation = 180;
            } else if (orientation > 260 && orientation < 280) {
                newOrientation = 270;
            } else {
                return;
            }
            updateOrientation(newOrientation);
        }
    }

    private void onRotationChanged(int orientation) {

    }

    /**
     * State changes, and the info log fires, only on a real change. The debug log that follows
     * fires for every snapped reading, including repeats.
     */
    private void updateOrientation(int newOrientation) {
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            Log.i("FaceActivity", "onOrientationChanged changed newOrientation=" + this.orientation + ",isVertical=" + isVertical());
            onRotationChanged(this.orientation);
        }
        Log.d("FaceActivity", "onOrientationChanged orientation=" + newOrientation + ",mLastOrientation=" + this.orientation);
    }

    /**
     * Converting to ARGB_8888 makes the pixel copy in trackBitmap yield 4 bytes per pixel.
     */
    protected void processImage(Image image) {
        Bitmap bitmap = ImageConverter.imageToBitmap(image, Bitmap.Config.ARGB_8888);
        processBitmap(bitmap);
    }

    /**
     * Overridable hook for callers that already hold a bitmap; it goes straight to tracking.
     */
    protected void processBitmap(Bitmap bitmap) {
        trackBitmap(bitmap);
    }

    private void trackBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ((Buffer) pixelBuffer).clear();
        bitmap.copyPixelsToBuffer(pixelBuffer);
        // array() hands over the whole backing array, not a copy of this frame. The trackers
        // therefore get the same array object on every call.
        byte[] pixelArray = pixelBuffer.array();
        // The pose code comes from the snapped rotation. Portrait gives 0 when upright and 1 at
        // 180; landscape gives 2 at 90 and 3 at 270. Example: at orientation 270, isVertical is
        // false and the value equals 270, so facePose is 3.
        int facePose = isVertical() ? (orientation == 180 ? 1 : 0) : (orientation == 270 ? 3 : 2);
        FaceTracking tracker;
        if (isVertical()) {
            // The first portrait frame builds the tracker from the copied models folder and seeds
            // it with initTracking; later portrait frames only update it.
            if (portraitTracker == null) {
                portraitTracker = new FaceTracking(modelDir + File.separator + "models");
                portraitTracker.initTracking(pixelArray, height, width, facePose);
            } else {
                portraitTracker.updateTracking(pixelArray, height, width, facePose);
            }
            tracker = portraitTracker;
        } else {
            // Landscape frames get the same set-up on first use. The two trackers are never mixed
            // within a single call.
            if (landscapeTracker == null) {
                landscapeTracker = new FaceTracking(modelDir + File.separator + "models");
                landscapeTracker.initTracking(pixelArray, height, width, facePose);
            } else {
                landscapeTracker.updateTracking(pixelArray, height, width, facePose);
            }
            tracker = landscapeTracker;
        }

        // Subclasses receive the frame bitmap, its size, the chosen tracker's current faces and
        // the pose code used for this frame.
        onFacesDetected(bitmap, width, height, tracker.getTrackedFaces(), facePose);
    }

    private void initModels() {
        // Copy the tracking models from assets
        copyModels();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options are built during creation, so subclasses can read detectorOptions once
        // super.onCreate has returned.
        detectorOptions = new DetectorOptions();
        detectorOptions.enableTracking(true);
        detectorOptions.enableSmoothing(true);
        detectorOptions.setInterval(600);

        // Initialize face model directory
        modelDir = getExternalCacheDir() + File.separator + "FaceTracking";

        // Copy the tracking models from assets
        initModels();

        // The listener runs at the UI sensor rate. If the device cannot report orientation, a long
        // toast with an error code is shown, rotation stays at 0, and every frame is tracked as
        // upright portrait.
        orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_UI);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            Toast.makeText(this, "Error: 2137", Toast.LENGTH_LONG).show();
        }
        Logger.log("FaceActivity LifeCycle onCreate");
    }

    /**
     * Upright and upside-down both count as portrait. This single test picks both the tracker and
     * the pose family in trackBitmap.
     */
    protected boolean isVertical() {
        return orientation == 0 || orientation == 180;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disabling stops the sensor callbacks that would otherwise keep updating this destroyed
        // activity.
        orientationListener.disable();
        Logger.log("FaceActivity LifeCycle onDestroy");

    }
}

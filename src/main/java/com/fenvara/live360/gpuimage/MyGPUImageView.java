package com.fenvara.live360.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * GL view drawing camera frames or bitmaps through a GPUImageFilter on a FrameRenderer.
 */
public class MyGPUImageView extends GLSurfaceView {
    private final FrameRenderer renderer = new FrameRenderer(new GPUImageFilter());
    private final GPUImageHandle gpuImage = new GPUImageHandle();

    public MyGPUImageView(Context context) {
        this(context, null);
    }

    public MyGPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public GPUImageHandle getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        renderer.setFilter(filter);
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        renderer.setImageBitmap(bitmap, false);
        requestRender();
    }

    public void updatePreviewFrame(byte[] nv21, int width, int height) {
        renderer.onPreviewFrame(nv21, width, height);
        requestRender();
    }

    /**
     * Waits for the next drawn frame and returns it as a bitmap. It blocks until the GL thread
     * draws, so it must not be called on the main thread.
     */
    public Bitmap capture() throws InterruptedException {
        final Bitmap[] result = new Bitmap[1];
        final CountDownLatch latch = new CountDownLatch(1);
        renderer.captureNextFrame((width, height, argb) -> {
            result[0] = Bitmap.createBitmap(argb.array(), width, height, Bitmap.Config.ARGB_8888);
            latch.countDown();
        });
        requestRender();
        latch.await();
        return result[0];
    }

    /**
     * The image-level operations of this view, on its renderer.
     */
    public class GPUImageHandle {
        public void clearImage() {
            renderer.deleteImage();
            requestRender();
        }

        public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
            renderer.setRotation(rotation, flipHorizontal, flipVertical);
            requestRender();
        }

        public FrameRenderer getRenderer() {
            return renderer;
        }
    }
}

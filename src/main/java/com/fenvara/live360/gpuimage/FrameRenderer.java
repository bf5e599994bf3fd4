package com.fenvara.live360.gpuimage;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * GPUImageRenderer that reads each drawn frame back when a listener is set, and can hand the next
 * drawn frame once to a one-shot listener (used by MyGPUImageView.capture()).
 */
public class FrameRenderer extends GPUImageRenderer {

    /**
     * Called on the GL thread with the drawn frame as ARGB ints, top row first.
     */
    public interface OnFrameCaptureListener {
        void onFrameCaptured(int width, int height, IntBuffer argb);
    }

    private volatile OnFrameCaptureListener frameCaptureListener;
    private volatile OnFrameCaptureListener nextFrameListener;
    private int width;
    private int height;

    public FrameRenderer(GPUImageFilter filter) {
        super(filter);
    }

    public void setOnFrameCaptureListener(OnFrameCaptureListener listener) {
        this.frameCaptureListener = listener;
    }

    /**
     * Hands the next drawn frame, once, to the given listener.
     */
    public void captureNextFrame(OnFrameCaptureListener listener) {
        this.nextFrameListener = listener;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        OnFrameCaptureListener listener = frameCaptureListener;
        OnFrameCaptureListener once = nextFrameListener;
        if ((listener == null && once == null) || width == 0 || height == 0) {
            return;
        }
        nextFrameListener = null;
        IntBuffer argb = readFrame();
        if (listener != null) {
            listener.onFrameCaptured(width, height, argb);
        }
        if (once != null) {
            argb.rewind();
            once.onFrameCaptured(width, height, argb);
        }
    }

    /**
     * Reads the frame buffer (RGBA bytes, bottom row first) into ARGB ints, top row first.
     */
    private IntBuffer readFrame() {
        IntBuffer rgba = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        int[] src = rgba.array();
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int srcRow = (height - 1 - y) * width;
            int dstRow = y * width;
            for (int x = 0; x < width; x++) {
                // A little-endian int read from RGBA bytes is 0xAABBGGRR: swap red and blue.
                int p = src[srcRow + x];
                dst[dstRow + x] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
            }
        }
        return IntBuffer.wrap(dst);
    }
}

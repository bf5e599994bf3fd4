package com.fenvara.live360.video;

import android.graphics.Bitmap;

/**
 * 视频输入源，通过FrameCallback回调帧数据
 */
public abstract class VideoSource {
    /**
     * This is null until setFrameCallback is called, and passing null detaches it, so subclasses
     * must check it before use.
     */
    protected FrameCallback frameCallback;

    public abstract void start();

    public abstract void stop();

    public abstract void setPreviewSize(int width, int height);

    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    /**
     * 是否已经开启输入
     */
    public abstract boolean isRunning();

    /**
     * 获得原始数据格式
     */
    public abstract int getPreviewFormat();

    /**
     * The angle in degrees, clockwise, by which the front or the back lens's frames must turn to
     * stand upright.
     */
    public abstract int getOrientation(boolean front);

    /**
     * The bytes given to onRawFrame are in the format returned by getPreviewFormat.
     */
    public interface FrameCallback {
        /**
         * 数据已经解码，返回的是解码后的数据
         */
        void onFrame(Bitmap bitmap);

        /**
         * 返回原始数据
         *
         * @param frame    原始数据
         * @param width    数据来源的宽
         * @param height   数据来源的高
         */
        void onRawFrame(byte[] frame, int width, int height);

    }
}

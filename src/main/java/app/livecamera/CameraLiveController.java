/*
 * Defines what the camera-usage screen needs from its state holder: switches for foreground
 * polling and camera monitoring, plus observable values for camera activity, facing mode,
 * performance mode and the force-enable state. CameraLiveViewModel implements it. start begins
 * camera monitoring, and setLiveEnabled turns foreground polling on or off.
 */
package app.livecamera;

import app.livecamera.data.ObservableLiveData;

public interface CameraLiveController {
    /**
     * 开启或停止前台应用的使用情况监听。
     * @param enable true开启。
     */
    void setLiveEnabled(boolean enable);
    /**
     * 相机是否处于使用中。
     */
    ObservableLiveData<Boolean> getCameraActive();

    ObservableLiveData<PerformanceMode> getPerformanceMode();

    /**
     * 手动设置相机朝向模式（自动判断、前置、后置）
     * @param facingMode 模式
     */
    void setFacingMode(FacingMode facingMode);
    /**
     * 相机朝向模式（自动判断、前置、后置）
     */
    ObservableLiveData<FacingMode> getFacingMode();

    /**
     * 是否处于等待状态。
     */
    void setWaiting(boolean waiting);
    boolean isWaiting();

    /**
     * 获取上次监听到的摄像头方向。
     * @return 可能为空，非空时为CameraCharacteristics.LENS_FACING_*的值
     */
    Integer getCameraFacing();


    /**
     * 强制开关是否有效
     */
    ObservableLiveData<ForceEnableState> getForceEnableState();

    void start();

    enum FacingMode {AUTO, FRONT, BACK};
    enum PerformanceMode {LOW_PERFORMANCE, HIGH_PERFORMANCE};
    /**
     * With FORCE_ENABLE, CameraLiveViewModel ignores detected camera activity and leaves
     * cameraActive as it is.
     */
    enum ForceEnableState {AUTO_ENABLE_BASED_ON_CAMERA, FORCE_ENABLE}
}

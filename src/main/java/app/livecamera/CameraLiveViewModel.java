/*
 * Combines two detectors into observable camera state: a polling thread that reports the
 * foreground activity, and CameraManager callbacks that report lenses being opened and released.
 * Foreground results are kept in usageInfo. On phones where PhoneBrandChecker.isXiaomi() is true,
 * those results let the stock camera app drive cameraActive by itself. Elsewhere, camera
 * availability drives cameraActive and records the lens in cameraFacing. setLiveEnabled starts and
 * stops polling, start begins camera monitoring, and onCleared stops both. Every change to
 * cameraActive goes through updateCameraActive, which skips it while the force state is
 * FORCE_ENABLE.
 */
package app.livecamera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;

import androidx.lifecycle.ViewModel;

import app.livecamera.data.ObservableLiveData;
import app.livecamera.data.ValueLiveData;
import app.livecamera.usage.CameraUsageHelper;
import app.livecamera.usage.PhoneBrandChecker;
import app.livecamera.usage.PackageUsageHelper;

public class CameraLiveViewModel extends ViewModel implements CameraLiveController {

    /**
     * Written on the polling thread and read in camera callbacks. Null results never overwrite it,
     * so it holds the last activity found.
     */
    private PackageUsageHelper.ForegroundActivity usageInfo = null; //最近一次查询到的前台Activity
    private boolean liveEnabled; //是否检测变量，true检测，false不检测
    private CameraUsageHelper cameraUsageHelper;
    private PackageUsageHelper packageUsageHelper;
    /**
     * Set back to true whenever another activity is seen on a Xiaomi phone, so each return of the
     * stock camera resets cameraFacing to back.
     */
    private boolean firstXiaomi = true; //小米相机首次进入前台时设置摄像头方向
    private boolean waiting;
    private ValueLiveData<Boolean> cameraActive = new ValueLiveData<>();
    private ValueLiveData<ForceEnableState> forceEnableState = new ValueLiveData<>();
    private ValueLiveData<FacingMode> facingMode;
    private ValueLiveData<PerformanceMode> performanceMode;
    private Integer cameraFacing; //摄像头方向，CameraCharacteristics.LENS_FACING_*的值


    /**
     * The forced state is stored before the check, so the check compares the value with itself and
     * cameraActive starts as true. Neither helper starts here: polling waits for
     * setLiveEnabled(true), and camera monitoring waits for start.
     */
    public CameraLiveViewModel(Context context){
        cameraActive.setValue(false); //默认相机未使用
        ForceEnableState forceEnableState = ForceEnableState.FORCE_ENABLE; //默认强制开启
        this.forceEnableState.setValue(forceEnableState);
        if(forceEnableState == this.forceEnableState.getValue()){
            //强制开启
            cameraActive.setValue(true);
        }

        facingMode = new ValueLiveData<>();
        facingMode.setValue(FacingMode.AUTO); //默认为自动

        performanceMode = new ValueLiveData<>();
        performanceMode.setValue(PerformanceMode.LOW_PERFORMANCE); //默认为低性能

        packageUsageHelper = new PackageUsageHelper(context){
            @Override
            protected void onActivityChanged(PackageUsageHelper.ForegroundActivity usageInfo){
                Log.d("PackageUsageStatsHelper", usageInfo == null ? "null" : usageInfo.toString());
                if(usageInfo == null){
                    return;
                }

                //小米相机特殊处理
                handleXiaomi(usageInfo);

                CameraLiveViewModel.this.usageInfo = usageInfo;
            }
        };
        // CameraManager reports a camera as unavailable while an app has it open and as available
        // once it is released. That is why the two hooks map to active true and false.
        cameraUsageHelper = new CameraUsageHelper(context){
            @Override
            protected void notifyCameraAvailable(CameraUsageHelper.CameraInfo cameraInfo){
                Log.i("CameraUsageHelper", "onCameraAvailable: " + cameraInfo);
                int facing = cameraInfo.getFacing(); //CameraCharacteristics.LENS_FACING_FRONT、LENS_FACING_BACK、LENS_FACING_EXTERNAL
                // While the stock Xiaomi camera is in front, polling owns cameraActive, so a
                // release does not clear it. A released front lens sets cameraFacing to back.
                if(isXiaomiCamera(usageInfo)){
                    if(facing == CameraCharacteristics.LENS_FACING_FRONT){
                        cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                    }
                }
                else {
                    updateCameraActive(false);
                }
            }

            @Override
            protected void notifyCameraUnavailable(CameraUsageHelper.CameraInfo cameraInfo){
                Log.i("CameraUsageHelper", "onCameraUnavailable: " + cameraInfo);
                int facing = cameraInfo.getFacing(); //CameraCharacteristics.LENS_FACING_FRONT、LENS_FACING_BACK、LENS_FACING_EXTERNAL
                // The lens is recorded even when updateCameraActive then does nothing because of
                // FORCE_ENABLE.
                cameraFacing = facing;

                updateCameraActive(true);
            }

        };
    }

    /**
     * 小米相机处于前台时标记相机使用中，离开时标记未使用。
     * @param usageInfo 当前前台Activity
     * @return <pre> true 已处理
     *         false 未处理
     */
    private boolean handleXiaomi(PackageUsageHelper.ForegroundActivity usageInfo){
        // There are three outcomes. If the stock camera is in front, cameraActive becomes true,
        // and on first sight cameraFacing becomes back. If any other activity is in front on a
        // Xiaomi phone, cameraActive becomes false and firstXiaomi is re-armed. On other brands
        // nothing changes and the method returns false.
        String log;
        if(isXiaomiCamera(usageInfo)) {
            updateCameraActive(true);
            if(firstXiaomi) {
                cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                firstXiaomi = false;
            }

            log = "handleXiaomi: t";
        }
        else {
            if(usageInfo != null && PhoneBrandChecker.isXiaomi()){
                updateCameraActive(false);
                firstXiaomi = true;
                log = "handleXiaomi: f";
            }
            else {
                return false;
            }
        }

        Log.d("LiveViewModel", log);
        return true;
    }

    private boolean isXiaomiCamera(PackageUsageHelper.ForegroundActivity usageInfo){
        return usageInfo != null
                && "com.android.camera".equals(usageInfo.getPackageName())
                && "com.android.camera.Camera".equals(usageInfo.getClassName())
                && PhoneBrandChecker.isXiaomi();
    }

    /**
     * Uses postValue because its callers run on the polling thread and on camera callback threads.
     * The value reaches observers later on the main thread, and if several posts happen before
     * that, only the last is delivered.
     */
    private void updateCameraActive(boolean active){
        if(ForceEnableState.FORCE_ENABLE != getForceEnableState().getValue()) {
            //未强制开启时才更新
            cameraActive.postValue(active);
        }
    }

    @Override
    public ObservableLiveData<Boolean> getCameraActive() {
        return cameraActive;
    }

    @Override
    public ObservableLiveData<PerformanceMode> getPerformanceMode(){
        return this.performanceMode;
    }

    @Override
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    @Override
    public boolean isWaiting() {
        return waiting;
    }

    @Override
    public void setLiveEnabled(boolean enabled) {
        liveEnabled = enabled;
        // packageUsageHelper.start() refuses to start a second thread, and stop only requests the
        // thread to end.
        if(enabled) {
            packageUsageHelper.start(); //开启
        }
        else {
            packageUsageHelper.stop(); //停止
        }
    }

    @Override
    public ObservableLiveData<FacingMode> getFacingMode() {
        return facingMode;
    }

    /**
     * 手动设置相机朝向模式（自动、前置、后置）
     */
    @Override
    public void setFacingMode(FacingMode facingMode) {
        if(facingMode == null) {
            Log.w("LiveViewModel", "changeCameraFacingMode(param). param is null!");
            return;
        }

        // The value is posted, so getValue right after this call can still return the old mode.
        this.facingMode.postValue(facingMode);
    }

    @Override
    public ObservableLiveData<ForceEnableState> getForceEnableState() {
        return this.forceEnableState;
    }

    @Override
    public Integer getCameraFacing() {
        // Null until a lens is opened or the stock Xiaomi camera is first seen in front.
        return cameraFacing;
    }

    //ViewModel清除时停止所有监听
    @Override
    protected void onCleared() {
        super.onCleared();

        // stop only flags the thread, which may still be sleeping when onCleared returns.
        packageUsageHelper.stop();
        cameraUsageHelper.stopMonitoring();
        Log.i("LiveViewModel", "onInitViewModel=onCleared");
    }

    @Override
    public void start(){
        cameraUsageHelper.startMonitoring();
    }
}

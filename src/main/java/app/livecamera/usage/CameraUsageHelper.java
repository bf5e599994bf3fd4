/*
 * Maps each camera id to its lens facing and relays CameraManager availability changes to two
 * overridable hooks, notifyCameraAvailable and notifyCameraUnavailable. startMonitoring registers
 * the availability callback and then fills the id-to-facing map. Callbacks for ids missing from
 * the map are dropped. stopMonitoring unregisters the same callback object.
 */
package app.livecamera.usage;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 使用CameraManager来监听相机的可用状态
 */
public class CameraUsageHelper {
    private Context context;
    /**
     * Filled by loadCameraInfos and read by the callback. It is rebuilt from scratch on each
     * startMonitoring call.
     */
    private Map<String, CameraInfo> cameraInfos = new LinkedHashMap<>();
    /**
     * A single callback instance is kept so that stopMonitoring can unregister the exact object
     * that was registered.
     */
    private CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAccessPrioritiesChanged() {
            Log.i("CameraUsageHelper", "CameraUsageHelper onCameraAccessPrioritiesChanged");
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            Log.d("CameraUsageHelper", "CameraUsageHelper onCameraAvailable 可用:" + cameraId);
            // Only ids found by loadCameraInfos are forwarded; others, such as cameras whose
            // characteristics could not be read, are ignored.
            CameraInfo cameraInfo = cameraInfos.get(cameraId);
            if(cameraInfo != null){
                CameraUsageHelper.this.notifyCameraAvailable(cameraInfo);
            }
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            Log.d("CameraUsageHelper", "CameraUsageHelper onCameraUnavailable 不可用:" + cameraId);
            CameraInfo cameraInfo = cameraInfos.get(cameraId);
            if(cameraInfo != null){
                CameraUsageHelper.this.notifyCameraUnavailable(cameraInfo);
            }
        }
    };

    public static class CameraInfo {
        private String cameraId;
        private int facing;

        public CameraInfo(String cameraId, int facing) {
            this.cameraId = cameraId;
            this.facing = facing;
        }

        /**
         * Maps the camera2 LENS_FACING constants to their names; any other value gives
         * UNKNOWN_FACING.
         */
        public static String facingName(int facing) {
            switch (facing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    return "LENS_FACING_FRONT";
                case CameraCharacteristics.LENS_FACING_BACK:
                    return "LENS_FACING_BACK";
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    return "LENS_FACING_EXTERNAL";
                default:
                    return "UNKNOWN_FACING";
            }
        }

        public int getFacing() {
            return facing;
        }

        @Override
        public String toString() {
            return "CameraInfoA{" +
                    "mCameraId='" + cameraId + '\'' +
                    ", mCameraFacing=" + facing + "(" + facingName(facing) + ")" +
                    '}';
        }
    }

    public CameraUsageHelper(Context context) {
        this.context = context;
    }

    /**
     * Both hooks throw a NullPointerException in this class, so a subclass must override them
     * before startMonitoring delivers events.
     */
    protected void notifyCameraAvailable(CameraInfo cameraInfo) {
        throw null;
    }

    protected void notifyCameraUnavailable(CameraInfo cameraInfo) {
        throw null;
    }

    private void loadCameraInfos() {
        // The map is cleared first so a reload does not keep cameras that are gone. Any exception
        // ends the loop and keeps only the cameras read before it. For example, a null LENS_FACING
        // fails when it is unboxed into an int.
        cameraInfos.clear();
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                cameraInfos.put(cameraId, new CameraInfo(cameraId, facing));
            }
        } catch (Exception e) {
            Log.e("CameraUsageHelper", "initCameraInfoA error!", e);
        }
    }

    public void startMonitoring() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A null handler delivers callbacks on the calling thread's looper. So when this runs on
        // the main thread, the callbacks run after this method returns and after the map below is
        // filled.
        cameraManager.registerAvailabilityCallback(availabilityCallback, null);
        //加载所有的cameras的信息
        loadCameraInfos();
    }

    public void stopMonitoring() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.unregisterAvailabilityCallback(availabilityCallback);
    }

}

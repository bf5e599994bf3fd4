package sdk.common.core.check;

import android.app.Activity;

import java.util.List;

/**
 * Checks what BLE scanning needs: Bluetooth on, GPS on and location permission.
 */
public interface BleChecker {
    boolean isReady();

    List<BleError> getErrors();

    void requestEnableBluetooth();

    void openGpsSettings(Activity activity);
}

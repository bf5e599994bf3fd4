/*
 * Callbacks a scanner reports through: BleScanner calls onDeviceFound with each raw result, then
 * onDevicesUpdated with its per-address snapshot.
 */
package sdk.core.module.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleScanListener {
    /**
     * All devices found since the scan started, one per address.
     */
    void onDevicesUpdated(List<ScanDevice> devices);

    /**
     * Each scan result as it comes.
     */
    void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int rssi);
}

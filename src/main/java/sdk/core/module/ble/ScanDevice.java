/*
 * Holds one scan result's device, signal strength and advertisement bytes; BleScanner makes a new
 * one per result and passes null bytes when the result has no record.
 */
package sdk.core.module.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan, with its latest signal strength and advertisement.
 */
public class ScanDevice {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public ScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}

/*
 * Wraps the platform LE scanner. startScan clears the remembered devices and registers one shared
 * callback. Each result that callback receives is stored under the device address, then passed to
 * the listener twice: first raw, then as a fresh list of every device seen so far. stopScan must
 * hand the platform the same callback object that started the scan, which is why the callback is
 * kept in a field.
 */
package sdk.core.module.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import sdk.core.module.ble.BleScanListener;
import sdk.core.module.ble.ScanDevice;

/**
 * Scans for BLE devices with the system scanner. Does nothing while Bluetooth is off or absent.
 */
public class BleScanner {
    private final Context context;
    private final BluetoothClient client;
    private final BleScanListener listener;
    /**
     * Insertion-ordered: a repeat result for an address replaces its value but keeps the position
     * the address got when it was first seen.
     */
    private final Map<String, ScanDevice> devices = new LinkedHashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            devices.put(result.getDevice().getAddress(), new ScanDevice(result.getDevice(), result.getRssi(), scanRecord));
            listener.onDeviceFound(result.getDevice(), scanRecord, result.getRssi());
            // A copy, so the list the listener holds doesn't change under it as later results
            // arrive.
            listener.onDevicesUpdated(new ArrayList<>(devices.values()));
        }
    };

    public BleScanner(Context context, BluetoothClient client, BleScanListener listener) {
        this.context = context;
        this.client = client;
        this.listener = listener;
    }

    public void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            devices.clear();
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }
}

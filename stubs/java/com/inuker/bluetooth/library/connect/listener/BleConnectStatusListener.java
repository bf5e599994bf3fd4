// Stand-in for the BLE client library's connection status listener (the library is not served).
package com.inuker.bluetooth.library.connect.listener;

/** Told of link changes: status 16 connected, 32 disconnected. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}

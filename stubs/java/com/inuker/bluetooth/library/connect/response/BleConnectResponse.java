// Stand-in for the BLE client library's connect response (the library is not served).
package com.inuker.bluetooth.library.connect.response;

/** Answer to a connect: code 0 on success, with the device's GATT profile. */
public interface BleConnectResponse {
    void onResponse(int code, com.inuker.bluetooth.library.model.BleGattProfile data);
}

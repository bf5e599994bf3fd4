// Stand-in for the BLE client library's write response (the library is not served).
package com.inuker.bluetooth.library.connect.response;

/** Result of a write: code 0 on success. */
public interface BleWriteResponse {
    void onResponse(int code);
}

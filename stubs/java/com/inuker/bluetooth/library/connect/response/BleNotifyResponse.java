// Stand-in for the BLE client library's notify response (the library is not served).
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/** Receives the notifications of a characteristic; onResponse gives the result of enabling them. */
public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}

// Stand-in for the BLE client library's connect response (the library is not served).
package com.inuker.bluetooth.library.j.k;

/** Answer to a connect: code 0 on success, with the device's GATT profile. */
public interface a_2 {
    void a(int code, com.inuker.bluetooth.library.k.c_2 data);
}

// Stand-in for the BLE client library's write response (the library is not served).
package com.inuker.bluetooth.library.j.k;

/** Result of a write: code 0 on success. */
public interface f {
    void b(int code);
}

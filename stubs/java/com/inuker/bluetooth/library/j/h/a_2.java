// Stand-in for the BLE client library's connection status listener (the library is not served).
package com.inuker.bluetooth.library.j.h;

/** Told of link changes: status 16 connected, 32 disconnected. */
public interface a_2 {
    void e(String mac, int status);
}

// Stand-in for the BLE client library's notify response (the library is not served).
package com.inuker.bluetooth.library.j.k;

import java.util.UUID;

/** Receives the notifications of a characteristic; b gives the result of enabling them. */
public interface c_2 {
    void a(UUID service, UUID character, byte[] value);

    void b(int code);
}

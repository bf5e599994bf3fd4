// Stand-in for the BLE client library's GATT profile of a connected device (the library is not
// served). Nothing reads it, so it holds nothing.
package com.inuker.bluetooth.library.model;

/**
 * Empty here; the library's profile lists the device's services.
 */
public class BleGattProfile {
}

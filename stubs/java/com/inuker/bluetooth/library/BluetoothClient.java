// Stand-in for the BLE client library's client (the library is not served). It is the device
// boundary: it answers on the main looper with code 0, keeps what was written per address, and
// lets a caller deliver a notification or drop the link. It does not play the device.
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothClient {
    /** Status listener values. */
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> connected = new HashSet<>();
    private final Map<String, Set<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final Map<String, Notify> notifies = new HashMap<>();
    private final Map<String, List<byte[]>> written = new HashMap<>();

    /** A registered notification: the characteristic and its callback. */
    private static class Notify {
        final UUID service;
        final UUID character;
        final BleNotifyResponse response;

        Notify(UUID service, UUID character, BleNotifyResponse response) {
            this.service = service;
            this.character = character;
            this.response = response;
        }
    }

    /**
     * The context is ignored here, unlike the library's client, which uses it to reach the phone's
     * Bluetooth.
     */
    public BluetoothClient(Context context) {
    }

    /** Connection status: 2 when connected, 0 otherwise. */
    public synchronized int getConnectStatus(String mac) {
        return connected.contains(mac) ? 2 : 0;
    }

    /** Connects; the response gets code 0 and the profile, status listeners get 16. */
    public void connect(String mac, BleConnectResponse response) {
        synchronized (this) {
            connected.add(mac);
        }
        mainHandler.post(() -> response.onResponse(0, new BleGattProfile()));
        postStatus(mac, STATUS_CONNECTED);
    }

    /** Registers a status listener for the address. */
    public synchronized void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac, m -> new LinkedHashSet<>()).add(listener);
    }

    /** Enables notifications of a characteristic; later values reach response.onNotify. */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        synchronized (this) {
            // One registration per address: a notify on a second characteristic replaces the
            // first, whereas the library keeps one per characteristic.
            notifies.put(mac, new Notify(service, character, response));
        }
        mainHandler.post(() -> response.onResponse(0));
    }

    /** Writes a value to the device: it is kept, and the response gets code 0. */
    public void write(String mac, UUID service, UUID character, byte[] value,
                  BleWriteResponse response) {
        synchronized (this) {
            written.computeIfAbsent(mac, m -> new ArrayList<>()).add(value.clone());
        }
        mainHandler.post(() -> response.onResponse(0));
    }

    /** Disconnects the address. */
    public void disconnect(String mac) {
        dropLink(mac);
    }

    /** The values written to the address so far, oldest first. */
    public synchronized List<byte[]> getWritten(String mac) {
        List<byte[]> values = written.get(mac);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** Delivers a value from the device to the address's notify callback, if one is registered. */
    public void notify(String mac, byte[] value) {
        Notify n;
        synchronized (this) {
            n = notifies.get(mac);
        }
        if (n != null) {
            mainHandler.post(() -> n.response.onNotify(n.service, n.character, value));
        }
    }

    /** The link goes down: notifications stop, status listeners get 32. */
    public void dropLink(String mac) {
        synchronized (this) {
            if (!connected.remove(mac)) {
                return;
            }
            notifies.remove(mac);
        }
        postStatus(mac, STATUS_DISCONNECTED);
    }

    private void postStatus(String mac, int status) {
        List<BleConnectStatusListener> listeners;
        synchronized (this) {
            Set<BleConnectStatusListener> set = statusListeners.get(mac);
            listeners = set == null ? new ArrayList<>() : new ArrayList<>(set);
        }
        for (BleConnectStatusListener listener : listeners) {
            mainHandler.post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }
}

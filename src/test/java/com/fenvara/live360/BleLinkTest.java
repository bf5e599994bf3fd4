/*
 * Robolectric tests of the app's BLE link, driven through MyApp's BluetoothClient. found feeds
 * scan results into the registered scan callbacks, reply injects device notifications, and sent
 * reads back what the app wrote. In every test that logs in successfully, writes 0, 1 and 2 are
 * the login, connect and status request, so later commands are checked from index 3.
 * CameraActivityTest reuses these static helpers.
 */
package com.fenvara.live360;

import static com.fenvara.module.widget.BleDevStateView.ConnectionState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.fenvara.live360.events.TurnProvider;
import com.fenvara.live360.protocol.SecureCommand;
import com.inuker.bluetooth.library.BluetoothClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * MAC's six bytes appear, in order, inside the login frame checked below.
     */
    static final String MAC = "C0:FF:EE:00:36:01", MAC2 = "C0:FF:EE:00:36:02";

    static MyApp app() {
        return MyApp.getInstance();
    }

    static BluetoothClient client() {
        return app().getBluetoothClient();
    }

    static void idle() {
        // Runs every task already queued on the main looper without moving its clock, so delayed
        // tasks such as timeouts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    static void found(String mac, String name, int rssi) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        // Iterates over a copy because a callback may stop the scan, and so remove itself from the
        // set, while it is being called.
        for (ScanCallback c : scans().toArray(new ScanCallback[0])) {
            c.onScanResult(1, new ScanResult(d, null, rssi, 0));
        }
        idle();
    }

    /** Sends plain bytes as the device would: encrypted. */
    static void reply(String mac, int... plain) {
        // Fixed 16-byte frame: bytes not listed stay zero, and more than 16 values would overflow
        // the array.
        byte[] p = new byte[16];
        for (int i = 0; i < plain.length; i++) p[i] = (byte) plain[i];
        client().notify(mac, SecureCommand.decrypt(p));
        idle();
    }

    static void login(String mac) {
        found(mac, "360-Follow A", -50);
        // -50 is within the -55 cutoff, and this is the accepting reply from the login test, so
        // afterwards the link is up with writes 0 to 2 done.
        reply(mac, 0x33, 0x30, 6, 1, 2, 3, 4, 5, 6);
    }

    /** The n-th write to mac, decrypted, waiting up to ms for it. */
    static byte[] sent(String mac, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        List<byte[]> w;
        // Re-reads the written list on each pass; n counts from 0, so n = 3 waits for a fourth
        // write. With ms = 0 the deadline has already passed, so the loop body never runs.
        while ((w = client().getWritten(mac)).size() <= n && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        // null when the n-th write never came, which lets a test assert that nothing was sent.
        return w.size() > n ? SecureCommand.encrypt(w.get(n)) : null;
    }

    static void starts(byte[] b, int... head) {
        assertNotNull("no write", b);
        // Only the listed leading bytes are compared; the rest of the frame is not checked.
        for (int i = 0; i < head.length; i++) assertEquals("byte " + i, (byte) head[i], b[i]);
    }

    /**
     * A follow device weaker than -55 (here -56) is ignored, and so is a device with another name
     * even when stronger; scanning stops once a device connects.
     */
    @Test
    public void connectsOnlyFollowDeviceAtMinus55OrStronger() {
        found(MAC2, "360-Follow B", -56);
        found("C0:FF:EE:00:36:03", "Gimbal", -40);
        assertEquals(0, client().getConnectStatus(MAC2) + client().getConnectStatus("C0:FF:EE:00:36:03"));
        assertFalse(scans().isEmpty());
        found(MAC, "360-Follow A", -55);
        assertEquals(2, client().getConnectStatus(MAC));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void loginWithMacThenConnectCommandConnectedAndStatusRequest() throws Exception {
        found(MAC, "360-Follow A", -55);
        byte[] login = sent(MAC, 0, 0);
        starts(login, 0x32, 0x30, 8, 0xC0, 0xFF, 0xEE, 0, 0x36, 1);
        reply(MAC, 0x33, 0x30, 6, 1, 2, 3, 4, 5, 6);
        byte[] connect = sent(MAC, 1, 0);
        starts(connect, 0x32, 0x31, 6, 0x54, 0x57, 0x56, 0x51, 0x50, 0x53);
        assertArrayEquals(Arrays.copyOfRange(login, 11, 15), Arrays.copyOfRange(connect, 9, 13));
        assertEquals(CONNECTED, app().getConnectionState().getValue());
        starts(sent(MAC, 2, 0), 0xAA, 2, 1, 0, 0x55);
    }

    /**
     * A rejected login drops the device and scans again. An unanswered login to MAC2 stays pending
     * through 7675 ms and times out at the next millisecond, after which the app searches and
     * scans again.
     */
    @Test
    public void rejectedLoginGivesErrorAndUnansweredOneTimesOut() {
        found(MAC, "360-Follow A", -55);
        reply(MAC, 0x34);
        assertEquals(ERROR, app().getConnectionState().getValue());
        assertEquals(0, client().getConnectStatus(MAC));
        assertFalse(scans().isEmpty());
        found(MAC2, "360-Follow B", -55);
        assertEquals(1, client().getWritten(MAC2).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7675));
        assertEquals(2, client().getConnectStatus(MAC2));
        assertTrue(scans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(SEARCHING, app().getConnectionState().getValue());
        assertEquals(0, client().getConnectStatus(MAC2));
        assertFalse(scans().isEmpty());
    }

    @Test
    public void batteryAndStatusFrames() throws Exception {
        login(MAC);
        reply(MAC, 0x55, 2, 2, 73, 200);
        assertEquals(73, app().getBatteryLiveData().getValue().getBattery());
        assertEquals(20000, app().getFollowDelay());
        // A minute later the status request repeats, as write 3 with the same head as write 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        starts(sent(MAC, 3, 0), 0xAA, 2, 1, 0, 0x55);
        reply(MAC, 0x55, 2, 1, 40, 3);
        assertEquals(40, app().getBatteryLiveData().getValue().getBattery());
        assertEquals(20000, app().getFollowDelay());
        reply(MAC, 0x55, 0x11, 2, 0, 5, 149);
        TurnProvider status = app().getStatusLiveData().getValue();
        assertEquals(5, status.getFrequency());
        assertEquals(149, status.getChannel());
    }

    /**
     * After a drop the app searches again and connects to whichever follow device it sees next:
     * here MAC2, and after that MAC again.
     */
    @Test
    public void droppedLinkSearchesAndConnectsAgain() {
        login(MAC);
        client().dropLink(MAC);
        idle();
        assertEquals(SEARCHING, app().getConnectionState().getValue());
        assertFalse(scans().isEmpty());
        found(MAC2, "360-Follow B", -55);
        client().dropLink(MAC2);
        idle();
        found(MAC, "360-Follow A", -55);
        assertEquals(2, client().getConnectStatus(MAC));
    }

    @Test
    public void commandsAreWrittenEncrypted() throws Exception {
        login(MAC);
        app().sendCommand(MyApp.Motion.LEFT, 5);
        starts(sent(MAC, 3, 5000), 0xAA, 1, 3, 1, 5, 0x55);
        app().sendCommand(MyApp.Motion.LEFT, 5);
        // Repeating an identical command sends nothing within 300 ms, while a changed speed does.
        assertNull(sent(MAC, 4, 300));
        app().sendCommand(MyApp.Motion.LEFT, 6);
        starts(sent(MAC, 4, 5000), 0xAA, 1, 3, 1, 6, 0x55);
        app().sendMove(3, 4);
        starts(sent(MAC, 5, 5000), 0xAA, 0x11, 3, 1, 3, 4, 0x55);
        app().sendStop();
        // The stop frame must be present after a single idle, because this call waits no time.
        starts(sent(MAC, 6, 0), 0xAA, 0x11, 3, 0, 0, 0, 0x55);
    }
}

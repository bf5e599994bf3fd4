/*
 * Application singleton that owns the Bluetooth LE link to one peripheral and exposes the link's
 * state as LiveData. On create it starts scanning. A device whose name matches and whose signal is
 * strong enough is connected and has notifications enabled, and AuthSession then runs a login and
 * handshake exchange under a timeout on the main handler. Incoming frames update battery,
 * follow-delay and channel data and are also fed to the session. Outgoing moves go through a
 * serial queue, a throttled writer or a direct write, and a failure at any stage resets the
 * connect flags and resumes scanning.
 */
package com.fenvara.live360;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelStore;

import com.blankj.utilcode.util.Utils;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.fenvara.intellitrack.R;
import com.fenvara.live360.ble.BleCommandManager;
import com.fenvara.live360.events.DeviceViewModel;
import com.fenvara.live360.events.DevTurnEvent;
import com.fenvara.live360.events.TurnProvider;
import com.fenvara.live360.events.TurnState;
import com.fenvara.live360.net.JsonRequest;
import com.fenvara.live360.protocol.ByteUtils;
import com.fenvara.live360.protocol.CommandQueue;
import com.fenvara.live360.protocol.ConfigCommand;
import com.fenvara.live360.protocol.ConnectCommand;
import com.fenvara.live360.protocol.HandshakeCommand;
import com.fenvara.live360.protocol.LoginCommand;
import com.fenvara.live360.protocol.MacAddressUtils;
import com.fenvara.live360.protocol.MoveCommand;
import com.fenvara.live360.protocol.SecureCommand;
import com.fenvara.live360.util.Logger;
import com.fenvara.module.widget.BleDevStateView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import sdk.core.module.ble.BleScanListener;
import sdk.core.module.ble.ScanDevice;
import sdk.core.module.ble.scan.BleScanner;

public class MyApp extends Application {
    /**
     * GATT service with one notify characteristic for incoming frames and one write characteristic
     * for commands.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    public final static UUID NOTIFY_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    public final static UUID WRITE_UUID = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");

    /**
     * Lower-case aliases of the same three UUIDs. Both spellings are used below, so the two sets
     * must stay equal.
     */
    public final static UUID serviceUuid = SERVICE_UUID;
    public final static UUID writeUuid = WRITE_UUID;
    public final static UUID notifyUuid = NOTIFY_UUID;

    /**
     * Built in initBluetooth with the client and a value of 50; only sendMove writes through it.
     */
    private BleCommandManager throttledWriter;
    private JsonRequest jsonRequest;
    /**
     * Starts at 800. It becomes 100 times byte 4 whenever a battery frame has length 2; for
     * example, a byte of 6 gives 600. Callers read it through getFollowDelay.
     */
    private long followDelay = 800;
    private MutableLiveData<BleDevStateView.ConnectionState> connectionState = new MutableLiveData<>();
    private com.inuker.bluetooth.library.BluetoothClient bluetoothClient;
    /**
     * True from the start of a connect until login succeeds or a failure path clears it. While it
     * is true, scan results are ignored, so no second connect begins.
     */
    private boolean connecting = false;
    /**
     * Address of the linked device. It is set once the GATT connect succeeds and cleared on every
     * failure or drop. All writes target it, and the status listener ignores any other address.
     */
    private String connectMac = null;
    /**
     * Main-looper handler that holds the login timeout and the delayed status queries. Several
     * paths clear all of its callbacks at once, so anything else posted here would be removed too.
     */
    private Handler mainHandler;
    private AuthSession authSession = new AuthSession();
    private BleScanner scanner;

    private com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener connectStatusListener = new com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener() {//连接状态监听
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Log.i("BLE_STATUS", "onConnectStatusChanged: status=" + status + ",mac=" + mac + ",mConnectMac=" + connectMac);
            if (mac.equals(connectMac)) {
                // Only the disconnect status changes anything here; on a drop the state is reset,
                // the pending login timeout and status query are dropped, and scanning resumes.
                if (status == 16) {
                    // 连接设备
                } else if (status == 32) { // 连接中断
                    // 扫描设备
                    mainHandler.removeCallbacksAndMessages(null);
                    scanner.startScan();
                    connectMac = null;
                    connecting = false;
                    connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
                }
            }
        }
    };
    /**
     * Serial queue for sendCommand; its worker is started in initBluetooth.
     */
    private CommandQueue commandSender;
    /**
     * Last motion and value sent, kept so an identical repeat is dropped. null and -1 mean nothing
     * has been sent yet.
     */
    private Motion lastCommand = null;
    private int lastValue = -1;

    /**
     * Order matters here: the handler and the client must exist before the scanner, and the
     * scanner before startScan, because every callback path uses them.
     */
    private void initBluetooth() {
        Utils.init(this);
        jsonRequest = new JsonRequest();
        mainHandler = new Handler(getMainLooper());
        bluetoothClient = new com.inuker.bluetooth.library.BluetoothClient(MyApp.this);
        scanner = new BleScanner(this, bluetoothClient, new BleScanListener() {
            @Override
            public void onDevicesUpdated(List<ScanDevice> updatedDevices) {
            }

            // A device qualifies only if its name is non-null and contains the filter text, its
            // RSSI is -55 or stronger, no connect is running, and the client reports status 0 for
            // its address. For example, a reading of -60 is skipped until a later scan reports -55
            // or higher.
            @Override
            public void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int rssi) {
                // 处理发现的设备
                if (device.getName() != null) {
                    if (device.getName().contains("360-Follow")) {
                        // 筛选信号
                        if (rssi >= -55) {
                            // 连接设备
                            if (!connecting) {
                                int result = bluetoothClient.getConnectStatus(device.getAddress());
                                // 设备未连接时开始连接
                                if (result == 0) {
                                    connectDevice(device);
                                }
                            }
                        }
                    }
                }
            }


            // Scanning stops and connecting is set before the asynchronous connect starts, so scan
            // callbacks cannot start a second attempt.
            private void connectDevice(final BluetoothDevice device) {
                scanner.stopScan();
                connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
                showToast(R.string.ble_connecting);
                connecting = true;
                bluetoothClient.connect(device.getAddress(), new com.inuker.bluetooth.library.connect.response.BleConnectResponse() {
                    @Override
                    public void onResponse(int code, com.inuker.bluetooth.library.model.BleGattProfile data) {
                        // Code 0 means success for every client response in this class. Any other
                        // code here disconnects, clears the flags and returns to scanning.
                        if (code == 0) {
                            connectMac = device.getAddress();
                            // The status listener is registered per address and compares against
                            // connectMac, so connectMac has to be set first.
                            bluetoothClient.registerConnectStatusListener(connectMac, connectStatusListener);
                            bluetoothClient.notify(device.getAddress(), serviceUuid, notifyUuid, new com.inuker.bluetooth.library.connect.response.BleNotifyResponse() {
                                @Override
                                public void onNotify(UUID service, UUID character, byte[] value) {
                                    // Each notification is cut or padded to 16 bytes and passed
                                    // through SecureCommand.encrypt before its header bytes are
                                    // checked. A frame shorter than 16 bytes gets zero padding
                                    // from toBlock16.
                                    byte[] decryptedData = SecureCommand.encrypt(toBlock16(value));

                                    if (ByteUtils.toUnsigned(decryptedData[0]) == 0x55 && ByteUtils.toUnsigned(decryptedData[1]) == 0x02) {
                                        //电池
                                        // 处理电池数据
                                        int length = ByteUtils.toUnsigned(decryptedData[2]);
                                        // Byte 2 is a length field; when it is 2, byte 4 carries
                                        // the delay, so a byte of 8 gives a followDelay of 800.
                                        // Byte 3 is read as the battery level whatever the length.
                                        if (length == 2) {
                                            // 如果长度为2，第5个字节（索引为4）包含跟车延时数据
                                            int adjustDelay = ByteUtils.toUnsigned(decryptedData[4]);
                                            followDelay = adjustDelay * 100;
                                        }
                                        // 第4个字节（索引为3）为电池电量
                                        int battery = ByteUtils.toUnsigned(decryptedData[3]);
                                        Logger.log("BATTERY,battery=" + battery + ",length=" + length + ",followDelay=" + followDelay);
                                        // batteryData is one shared object that is changed in
                                        // place and posted to both the battery and status streams.
                                        // Observers of either stream therefore see the latest
                                        // fields of both kinds.
                                        batteryData.setName(device.getAddress());
                                        batteryData.setBattery(battery);
                                        batteryLiveData.postValue(batteryData);
                                        // Each battery frame posts one more requestStatus a minute
                                        // later through mainHandler, so a dropped link or a new
                                        // login removes it with the login timeout.
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestStatus();
                                            }
                                        }, 60_000);
                                    } else if (ByteUtils.toUnsigned(decryptedData[0]) == 0x55 && ByteUtils.toUnsigned(decryptedData[1]) == 0x11) {
                                        //获取WiFi和频段
                                        int frequency = ByteUtils.toUnsigned(decryptedData[4]);
                                        int channel = ByteUtils.toUnsigned(decryptedData[5]);
                                        batteryData.setName(device.getAddress());
                                        batteryData.setFrequency(frequency);
                                        batteryData.setChannel(channel);
                                        statusLiveData.postValue(batteryData);
                                    }

                                    // Every notification, battery and status frames included, is
                                    // also offered to the session, which checks its own header
                                    // bytes.
                                    authSession.onData(device.getAddress(), value);
                                }

                                @Override
                                public void onResponse(int code) {
                                    // Login starts only once notifications are on, because the
                                    // device's reply arrives as a notification.
                                    if (code == 0) {
                                        authSession.connect(device.getAddress(), new ConnectCallback() {//进行密钥交换与登录数据解析
                                            @Override
                                            public void onFailure(String mac, int stage, int status, Exception error) {
                                                String msg = getResources().getString(R.string.ble_connect_fail) + " " + mac + ",errorCode=" + stage;
                                                bluetoothClient.disconnect(device.getAddress());
                                                connectMac = null;
                                                connecting = false;
                                                scanner.startScan();
                                                // Stage 1003 comes from onData after a frame whose
                                                // first byte is 0x34. That path shows ERROR with no
                                                // toast; every other stage shows SEARCHING with a
                                                // toast.
                                                if (stage == 1003) {
                                                    connectionState.postValue(BleDevStateView.ConnectionState.ERROR);
                                                } else {
                                                    connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
                                                    showToast(msg);
                                                }
                                            }

                                            @Override
                                            public void onSuccess(String mac) {
                                                String msg = (getResources().getString(R.string.ble_connect_success) + " " + mac);
                                                showToast(msg);
                                                connecting = false;
                                                connectionState.postValue(BleDevStateView.ConnectionState.CONNECTED);
                                                // The first status query goes out as soon as login
                                                // succeeds. Later queries are chained, one minute
                                                // apart, from each battery frame.
                                                requestStatus();
                                            }
                                        });
                                    } else {
                                        bluetoothClient.disconnect(device.getAddress());
                                        connectMac = null;
                                        scanner.startScan();
                                        connecting = false;
                                        connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
                                    }
                                }
                            });
                        } else {
                            String msg = (getResources().getString(R.string.ble_connect_fail) + " " + device.getAddress());
                            bluetoothClient.disconnect(device.getAddress());
                            connectMac = null;
                            scanner.startScan();
                            connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
                            connecting = false;
                        }
                    }
                });
            }

        });
        scanner.startScan(); // 开始扫描

        // Posting SEARCHING here gives UI observers a state before any connect attempt.
        connectionState.postValue(BleDevStateView.ConnectionState.SEARCHING);
        // sendCommand relies on this queue and its worker, so it needs initBluetooth to have run.
        commandSender = new CommandQueue();
        commandSender.startWorker();
        throttledWriter = new BleCommandManager(bluetoothClient, 50);
    }

    /**
     * Sends one query frame through SecureCommand.decrypt to connectMac. The answers come back as
     * notifications handled in onNotify, and the write result itself is not checked.
     */
    private void requestStatus() {
        //查询WIFI和频段、电量
        HandshakeCommand handshake = new HandshakeCommand();
        bluetoothClient.write(connectMac, SERVICE_UUID, WRITE_UUID, SecureCommand.decrypt(handshake.getBuffer()), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }

    /**
     * Returns the same array when it is exactly 16 bytes long. Otherwise it copies the first 16,
     * cutting longer frames and zero-padding shorter ones: 20 bytes keep indices 0 to 15, and 10
     * bytes gain six zeros.
     */
    private static byte[] toBlock16(final byte[] receivedData) {
        byte[] block = receivedData;
        if (block.length != 16) {
            // 提取前16个字节
            block = Arrays.copyOfRange(receivedData, 0, 16);
        }
        return block;
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private static class Placeholder extends DeviceViewModel {

    }

    private MutableLiveData<TurnProvider> batteryLiveData = new MutableLiveData<TurnProvider>();
    private MutableLiveData<TurnProvider> statusLiveData = new MutableLiveData<TurnProvider>();
    private MutableLiveData<DevTurnEvent> directionLiveData = new MutableLiveData<>();
    /**
     * One shared instance behind getBatteryData and both battery and status posts.
     */
    private TurnState batteryData = new TurnState();
    private ViewModelStore viewModelStore = new ViewModelStore();


    /**
     * Set in onCreate, and getInstance returns null before then. AuthSession and BatteryActivity
     * reach the app only through it.
     */
    private static MyApp instance;

    public MyApp() {
        super();
        new Placeholder();
    }

    public LiveData<BleDevStateView.ConnectionState> getConnectionState() {
        return connectionState;
    }

    public LiveData<TurnProvider> getStatusLiveData() {
        return statusLiveData;
    }

    /**
     * Fixed at 15, not read from the device.
     */
    public int getLevelCount() {
        return 15;
    }

    public JsonRequest getJsonRequest() {
        return jsonRequest;
    }

    /**
     * Stop goes straight to the client, bypassing both the queue and the throttled writer, so it
     * does not wait behind either. The write result is ignored.
     */
    public void sendStop() {
        ConfigCommand stopCommand = new ConfigCommand(true, 0, 0);
        bluetoothClient.write(connectMac, SERVICE_UUID, WRITE_UUID, SecureCommand.decrypt(stopCommand.getBuffer()), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        });

    }

    /**
     * Left and right values go into a config frame. That frame is passed to the throttled writer
     * in a request that carries a value of 100, and the manager handles the pacing.
     */
    public void sendMove(int left, int right) {
        ConfigCommand cmd = new ConfigCommand(false, left, right);
        BleCommandManager.SimpleBleRequest request = new BleCommandManager.SimpleBleRequest(SERVICE_UUID, WRITE_UUID, SecureCommand.decrypt(cmd.getBuffer()), 100);
        throttledWriter.send(connectMac, request);
    }

    public void sendCommand(final Motion motion, final int value) {

        // Identical back-to-back commands are dropped before queuing: LEFT,5 then LEFT,5 sends
        // once, while LEFT,5 then LEFT,6 sends both. The last values are updated before the write,
        // even if that write later fails.
        if (motion == lastCommand && value == lastValue) {
            Logger.log("equal cmd not send!");
            return;
        }
        lastCommand = motion;
        lastValue = value;

        commandSender.enqueue(new CommandQueue.Command() {
            @Override
            public void execute(final CommandQueue.Callback callback) {
                // The frame is built when the queue runs the command, not when it is queued, and
                // it goes to whatever connectMac holds at that moment.
                byte[] data = SecureCommand.decrypt(new MoveCommand(motion, value).getBuffer());

                bluetoothClient.write(connectMac, SERVICE_UUID, WRITE_UUID, data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // Calling onDone from the write response is what tells the queue this
                        // command has finished.
                        callback.onDone();
                    }
                });
                SystemClock.sleep(10); //延迟10ms发送给指令
            }
        });

    }

    /**
     * Called by HandleFaceActivity when a turn is sent and when the face is centred again; nothing
     * reads a turning state, so both only log.
     */
    public void onTurningStarted() {
        Logger.log("turning started");
    }

    public void onTurningStopped() {
        Logger.log("turning stopped");
    }

    /**
     * Directions are only posted as events, code 1 for left and 2 for right; observers of
     * getDirectionLiveData act on them.
     */
    public void requestLeft() {
        directionLiveData.postValue(new DevTurnEvent(1));

    }

    public void requestRight() {
        directionLiveData.postValue(new DevTurnEvent(2));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before initBluetooth because callbacks started there reach the app
        // through getInstance.
        instance = this;

        initBluetooth();
    }

    public static MyApp getInstance() {
        return instance;
    }

    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public LiveData<TurnProvider> getBatteryLiveData() {
        return batteryLiveData;
    }

    public com.inuker.bluetooth.library.BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }

    public long getFollowDelay() {
        return followDelay;
    }

    public LiveData<DevTurnEvent> getDirectionLiveData() {
        return directionLiveData;
    }

    public TurnProvider getBatteryData() {
        return batteryData;
    }


    public enum Motion {
        LEFT, STOP, RIGHT
    }

    public interface ConnectCallback {
        public void onSuccess(String mac);

        public void onFailure(String mac, int stage, int errorCode, Exception e);
    }

    /**
     * Runs the login exchange for one device. connect writes a login frame with a fresh random
     * session key and arms a 7676 ms timeout; the device's reply triggers a handshake frame, and a
     * successful handshake write completes the login. callback is cleared on the first outcome, so
     * success, failure or timeout is reported at most once per attempt.
     */
    public static class AuthSession {
        private byte[] sessionKey;
        private ConnectCallback callback = null;

        private void handleResponse(final String mac, byte[] receivedData) {
            byte[] decryptedData = SecureCommand.encrypt(toBlock16(receivedData));

            // The reply is recognised by its first two bytes. Bytes 3 to 8 (six bytes) are passed
            // on as login data, and frames with other headers are ignored here.
            if (decryptedData[0] == 0x33 && decryptedData[1] == 0x30) {
                byte[] loginData = Arrays.copyOfRange(decryptedData, 3, 9);
                sendHandshake(mac, loginData);

            }
        }

        private void fail(String mac, int stage, int status, Exception e) {
            if (callback != null) {
                callback.onFailure(mac, stage, status, e);
                callback = null;
            }
            callback = null;
        }

        private void succeed(String mac) {
            // Clearing the handler cancels the pending timeout, so a late timeout cannot turn a
            // success into a failure. It also drops any queued status query.
            MyApp.getInstance().mainHandler.removeCallbacksAndMessages(null);
            if (callback != null) {
                callback.onSuccess(mac);
                callback = null;
            }
        }

        private void connect(final String mac, ConnectCallback callback) {
            byte[] macAddress = MacAddressUtils.parseMac(mac);
            // Earlier timeouts and queued status queries are cancelled before the new timeout is
            // armed, so only this attempt can time out, and it reports stage 1005.
            MyApp.getInstance().mainHandler.removeCallbacksAndMessages(null);
            // 超时未完成则按失败处理
            MyApp.getInstance().mainHandler.postDelayed(() -> fail(mac, 1005, -999, null), 7_676);
            // callback and sessionKey must be set before the write, because a fast reply reaches
            // handleResponse and sendHandshake, which use both.
            this.callback = callback;
            this.sessionKey = SecureCommand.randomBytes();


            LoginCommand loginCommand = new LoginCommand(macAddress, sessionKey);
            byte[] data = SecureCommand.decrypt(loginCommand.getBuffer());

            MyApp.getInstance().getBluetoothClient().write(mac, serviceUuid, writeUuid, data, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    // Only a failed login write fails here, as stage 1001. On success the session
                    // waits for the device's reply through onData.
                    if (code != 0) {
                        fail(mac, 1001, code, null);
                    }
                }
            });
        }

        private void sendHandshake(final String mac, byte[] loginData) {

            // The handshake frame combines the device's login data with the session key sent in
            // the login frame.
            ConnectCommand connectCommand = new ConnectCommand(loginData, sessionKey);
            byte[] encryptedFinalData = SecureCommand.decrypt(connectCommand.getBuffer());

            MyApp.getInstance().getBluetoothClient().write(mac, serviceUuid, writeUuid, encryptedFinalData, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == 0) {
                        succeed(mac);
                    } else {
                        // A failed handshake write reports stage 1002.
                        fail(mac, 1002, code, null);
                    }
                }
            });
        }

        public void onData(String mac, byte[] data) {

            byte[] decrypted = SecureCommand.encrypt(MyApp.toBlock16(data));
            // A first byte of 0x34 aborts the attempt. fail runs the callback's reset first, then
            // this block disconnects, clears the flags, restarts scanning and posts ERROR itself.
            if (decrypted[0] == 0x34) {
                fail(mac, 1003, -999, null);
                //app端立即断开设备
                MyApp instance = MyApp.getInstance();
                instance.getBluetoothClient().disconnect(mac);
                instance.connectMac = null;
                instance.connecting = false;
                instance.scanner.startScan();
                instance.connectionState.postValue(BleDevStateView.ConnectionState.ERROR);

            } else {
                // Any other frame goes to handleResponse as raw bytes, which does its own 16-byte
                // cut.
                handleResponse(mac, data);
            }
        }
    }
}

/*
 * Serialises Bluetooth characteristic writes through one HandlerThread. sendWithCallback checks
 * the request and address, drops any still-queued message of the same request type, and posts a
 * Message carrying a Runnable; the thread's Handler.Callback runs it, which leads to execute.
 * execute sleeps that thread until at least the interval has passed since the previous write,
 * stamps the time, writes through BluetoothClient and reports the response code to the failure
 * listener and the per-call callback. mLastSendTime is read and written only on the handler
 * thread.
 */
package com.fenvara.live360.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.inuker.bluetooth.library.BluetoothClient;

import java.util.UUID;

/**
 * 一个生产-消费模型的蓝牙对设备发送命令的管理者，每条命令之间会间隔一定的时间以免下发太快。
 */
public class BleCommandManager {
    /** 两个相邻命令之间的间隔，单位：毫秒 */
    protected static long defaultInterval = 100;

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    private BluetoothClient mBluetoothClient;
    /** 两个相邻命令之间的发送间隔 */
    private long mInterval = defaultInterval;
    /** 最近一条命令的发送时间戳 */
    private long mLastSendTime = 0;
    /** 蓝牙发送命令失败时的监听器 */
    private FailureListener mFailureListener = null;

    /**
     * The interval given here replaces defaultInterval for this instance.
     */
    public BleCommandManager(BluetoothClient bluetoothClient, long interval) {
        mBluetoothClient = bluetoothClient;
        mInterval = interval;
        //创建独立的线程
        mHandlerThread = new HandlerThread("SimpleCmdManager");
        mHandlerThread.start();
        // Each message's obj is the Runnable built in sendWithCallback. Returning false lets
        // Handler go on to its own handleMessage, which does nothing in the base Handler.
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Runnable r = (Runnable) msg.obj;
                r.run();
                return false;
            }
        });
    }

    /**
     * 向对应的特征值写入指令
     */
    private void dispatch(final String address, final BleRequest request,
                          final ResultCallback resultCallback) {
        execute(address, request, resultCallback);
    }

    private void execute(String address, BleRequest request, ResultCallback resultCallback) {
        // Blocking here delays every later message, which is what spaces commands apart. Example:
        // interval 100 and last write 30 ms ago gives elapsed 30 and a 70 ms sleep; on the first
        // call mLastSendTime is 0, so elapsed is far above the interval.
        long elapsed = System.currentTimeMillis() - mLastSendTime;
        long interval = getInterval();
        if (elapsed >= interval) {
            SystemClock.sleep(0);
        } else {
            SystemClock.sleep(interval - elapsed);
        }
        // Stamped after the wait and before the write, so the gap is measured between write
        // starts, not completions.
        mLastSendTime = System.currentTimeMillis();
        final UUID serviceUuid = request.getServiceUuid();
        final UUID characterUuid = request.getCharacteristicUuid();
        byte[] data = request.getValue();

        mBluetoothClient.write(address, serviceUuid, characterUuid, data, new com.inuker.bluetooth.library.connect.response.BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // Per ResultCallback, 0 means success; any other code notifies the failure
                // listener when one is set, while the per-call callback gets every code.
                if (code != 0 && mFailureListener != null) {
                    mFailureListener.onFailure(new CommandFailure(address, request));
                }
                if (resultCallback != null) {
                    resultCallback.onResult(code, address, serviceUuid, characterUuid, request);
                }
            }
        });
    }

    /**
     * 返回每条命令的调用间隔时间
     */
    protected long getInterval() {
        return mInterval;
    }

    /**
     * 发送指定指令到蓝牙设备
     *
     * @param address 蓝牙设备地址<br/>
     * @param request 指令请求实例
     */
    public void send(String address, BleRequest request) {
        sendWithCallback(address, request, null);
    }

    /**
     * 发送指定指令到蓝牙设备
     *
     * @param address 蓝牙设备地址<br/>
     * @param request 指令请求实例
     * @param resultCallback 发送的成功或失败的回调接口
     */
    public void sendWithCallback(final String address, final BleRequest request,
                                 final ResultCallback resultCallback) {
        // A null request or an address BluetoothAdapter rejects is dropped with no callback; that
        // check expects colon-separated uppercase hex.
        if (request == null) {
            return;
        }
        //判断蓝牙的物理地址是否有效
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        //把同一请求类型的尚未发送的请求从消息队列中移除
        mHandler.removeMessages(request.getType());

        Message message = Message.obtain();
        Runnable r = () -> {
            dispatch(address, request, resultCallback);
        };
        message.obj = r;
        // what carries the type so the removeMessages call above can find this message later.
        message.what = request.getType();
        mHandler.sendMessage(message);
    }

    /**
     * 发送命令到设备失败的回调方法接口
     */
    public interface FailureListener {
        /**
         * 当失败时回调此函数
         */
        void onFailure(CommandFailure failure);
    }

    /**
     * 发送命令完成时回调方法接口
     */
    public interface ResultCallback {
        /**
         * 当发送命令完成时回调此函数
         *
         * @param code 错误码,0表示成功，其它值表示失败
         * @param address 目标蓝牙设备的物理地址
         * @param serviceUUID 服务的UUID
         * @param characterUUID 写的特征值的UUID
         * @param request 指令请求实例
         */
        void onResult(int code, String address, UUID serviceUUID, UUID characterUUID,
                      BleRequest request);
    }

    public static class CommandFailure {
        public CommandFailure(String address, BleRequest cmd) {

        }
    }

    /**
     * 定义命令请求的数据
     */
    public interface BleRequest {
        /**
         * @return 特征值
         */
        UUID getCharacteristicUuid();

        /**
         * @return 发送的内容
         */
        byte[] getValue();

        /**
         * @return 请求类型
         */
        int getType();

        /**
         * @return 服务
         */
        UUID getServiceUuid();
    }

    /**
     * Holds the values as given; the byte array is kept by reference, so changing it before
     * dispatch changes what is written.
     */
    public static class SimpleBleRequest implements BleRequest {
        private final UUID serviceUuid;
        private final UUID characteristicUuid;
        private final byte[] value;
        private final int type;

        public SimpleBleRequest(UUID serviceUuid, UUID characteristicUuid, byte[] value, int type) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.value = value;
            this.type = type;
        }

        @Override
        public UUID getCharacteristicUuid() {
            return characteristicUuid;
        }

        @Override
        public byte[] getValue() {
            return value;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public UUID getServiceUuid() {
            return serviceUuid;
        }
    }
}

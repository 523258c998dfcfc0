/*
 * Keeps one BLE link to a monitor alive and turns its notifications into ManDataNode samples for a
 * ProcessCallback. connect() sets up the ProcessModule analyzers for instance inst, opens the link
 * with handlerBluetooth as its event sink, and starts a timer whose ticks reach handler.
 * handlerBluetooth takes the device through its reads and notification enables one request at a
 * time, stores the device info and battery level, and hands each full node to the callback.
 * Messages 1001 and 1003 reset timerCount, which handler counts up to decide when to reconnect.
 * Both handlers bind to the Looper of the thread that constructs the object, so watchdog ticks and
 * link events never run at the same time.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.teltetec.aswear.ProcessModule;
import com.teltetec.bluetooth.BluetoothBLE;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one BLE link to the monitor and a 1 s watchdog timer that reconnects when no data arrives.
 */
public class SManBLE {
    private Context context;

    /**
     * Service and characteristic ids passed to readCharacteristic and
     * setCharacteristicNotification; the same values come back as data.characteristic in 1003
     * messages and pick the branch there.
     */
    public final static int UUID_SMART_BELT_IDSERVERS = 0x180A;
    public final static int UUID_SMART_BELT_SERVERS = 0x8001;
    public final static int SMART_BELT_DEVID_Characteristic = 0x2A24;
    public final static int SMART_BELT_DEVVV_Characteristic = 0x2A25;
    public final static int SMART_BELT_BATTERY_Characteristic = 0x2A19;
    public final static int SMART_BELT_ACC_RANGE_Characteristic = 0x8006;
    public final static int SMART_BELT_Sensor_Characteristic = 0x8002;
    public final static int SMART_BELT_ACCX_Characteristic = 0x8003;
    public final static int SMART_BELT_ACCY_Characteristic = 0x8004;
    public final static int SMART_BELT_ACCZ_Characteristic = 0x8005;
    public final static int SMART_BELT_INFPIPE_Characteristic = 0x808F;


    private BluetoothBLE.DeviceInfo device;
    private BluetoothBLE.BluetoothConnect conn;
    private Timer timer = null;
    private Status stat = new Status();

    /**
     * Instance id passed to each ProcessModule call and returned by getInstanceId().
     */
    private int inst = 0;
    /**
     * Watchdog ticks since the last link-up, data message or reconnect; 1001, 1003 and each
     * reconnect reset it, and each timer tick raises it by 1.
     */
    private int timerCount = 0;

    private ProcessCallback cb = null;
    /**
     * Both methods are empty by default, so a caller overrides only what it needs: processRequest
     * runs when processSend finds nothing left to read or enable, and processData runs with each
     * completed node.
     */
    public static class ProcessCallback {
        public void processRequest() {
        }

        public void processData(ManDataNode data) {
        }
    };

    /**
     * Filled from 1003 messages: the two strings are decoded with the platform default charset,
     * and battery is the first byte of its value as a signed Java byte.
     */
    public String DeviceID = "";
    public String DeviceVV = "";
    public byte battery = 0;

    public SManBLE(Context context) {
        this.context = context;
    }

    public int getInstanceId() {
        return inst;
    }

    /**
     * Resets the ProcessModule analyzers and the counters in stat, then asks BluetoothBLE for a
     * link whose events go to handlerBluetooth. The daemon Timer starts only when a link handle
     * comes back; it posts message 1 to handler every 1000 ms after a 1000 ms delay, so the
     * watchdog runs on the handler's thread and not on the Timer thread. The return value reports
     * whether a handle was obtained.
     */
    public boolean connect(BluetoothBLE.DeviceInfo device, ProcessCallback cb) {

        // Both parameter objects are passed freshly built, with no fields set here.
        ProcessModule.SmartBelt_TMdlInitInfo info = new ProcessModule.SmartBelt_TMdlInitInfo();
        ProcessModule.InitDataProcMdl(inst, info);
        ProcessModule.InitSleepAnalyzer(inst);

        ProcessModule.SmartBelt_TSStepCounterParams stepParams = new ProcessModule.SmartBelt_TSStepCounterParams();
        ProcessModule.InitStepCounter(inst);
        ProcessModule.SetParamsToStepCounter(inst, stepParams);

        stat.lDisconnectCount = 0;
        stat.lRetryCount = 0;
        stat.tvConnect = System.currentTimeMillis();
        stat.bConnect = false;
        this.device = device;
        this.cb = cb;

        timerCount = 0;
        conn = BluetoothBLE.Instance.connect(context, device.getBluetoothDeviceMac(), handlerBluetooth);
        if (conn != null) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, 1000, 1000);
        }
        return conn != null;
    }

    /**
     * Cancelling the timer and dropping its queued tick first stops the watchdog from reconnecting
     * after conn is dropped.
     * ExitDataProcMdl runs only while bConnect is set, that is, after a 1001 with no 1002 since.
     */
    public void disconnect() {
        if (isConnected()) {
            timer.cancel();
            timer = null;
            handler.removeMessages(1);
        }
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }

        if (stat.bConnect) {
            stat.bConnect = false;
            ProcessModule.ExitDataProcMdl(inst);
        }
    }

    /**
     * True from a successful connect() until disconnect(). It reports the watchdog, not the link;
     * stat.bConnect holds the link state.
     */
    public boolean isConnected() {
        return timer != null;
    }

    public Status getStat() {
        return stat;
    }

    /**
     * Link counters read through getStat(); times are System.currentTimeMillis() values. tvConnect
     * is set by each connect() call, tvDisconnect and lDisconnectCount by each 1002, and
     * lRetryCount by each watchdog reconnect.
     */
    public class Status {
        public boolean bConnect = false;
        public long lRetryCount;
        public long lDisconnectCount;
        public long tvConnect;
        public long tvDisconnect;
    }

    private final android.os.Handler handlerBluetooth = new Handler() {
        // Characteristics whose values have arrived since the last 1001; processSend uses it to
        // see which reads are done. It is cleared on each 1001, so a new link reads the device
        // info again.
        private ArrayList<Integer> deliveredCharacteristics = new ArrayList<Integer>();
        // Sample being built from channel packets; a new one replaces it once it is delivered, so
        // the callback may keep the node it received.
        private ManDataNode node = new ManDataNode();

        private void setCharacteristicOk(int characteristic) {
            if (!deliveredCharacteristics.contains(characteristic)) {
                deliveredCharacteristics.add(characteristic);
            }
        }

        // Reads the device info characteristics first, then enables notifications one by one
        public void processSend() {
            // Sends at most one request per call, the first one still missing. Example: after 1001
            // with nothing delivered it reads DEVID; once that value arrives in a 1003, the next
            // 1005 reads DEVVV.
            if (!deliveredCharacteristics.contains(SMART_BELT_DEVID_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_IDSERVERS, SMART_BELT_DEVID_Characteristic);
            else if (!deliveredCharacteristics.contains(SMART_BELT_DEVVV_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_IDSERVERS, SMART_BELT_DEVVV_Characteristic);
            else if (!deliveredCharacteristics.contains(SMART_BELT_ACC_RANGE_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_SERVERS, SMART_BELT_ACC_RANGE_Characteristic);
            else if (!deliveredCharacteristics.contains(SMART_BELT_BATTERY_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_SERVERS, SMART_BELT_BATTERY_Characteristic);

            else if (!conn.isCharacteristicEnable(SMART_BELT_BATTERY_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_BATTERY_Characteristic, true);
            else if (!conn.isCharacteristicEnable(SMART_BELT_Sensor_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_Sensor_Characteristic, true);

            else if (!conn.isCharacteristicEnable(SMART_BELT_ACCX_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_ACCX_Characteristic, true);
            else if (!conn.isCharacteristicEnable(SMART_BELT_ACCY_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_ACCY_Characteristic, true);
            else if (!conn.isCharacteristicEnable(SMART_BELT_ACCZ_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_ACCZ_Characteristic, true);

            else if (!conn.isCharacteristicEnable(SMART_BELT_INFPIPE_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS, SMART_BELT_INFPIPE_Characteristic, true);
            else {
                // Reached only when all four values are in and all six notifications are enabled;
                // each later 1005 calls processRequest again.
                if (cb != null)
                    cb.processRequest();
            }
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Link up: clears the delivered set and starts the request chain again from the
                // first read.
                case 1001:
                    stat.bConnect = true;
                    timerCount = 0;
                    deliveredCharacteristics.clear();
                    processSend();
                    break;

                // Link down changes only stat; the watchdog handles reconnecting once timerCount
                // passes 10, because no data arrives to reset it.
                case 1002:
                    ++stat.lDisconnectCount;
                    stat.bConnect = false;
                    stat.tvDisconnect = System.currentTimeMillis();
                    break;

                case 1003:
                    // The watchdog is reset before parsing, so even a packet that throws below
                    // keeps the link from being torn down.
                    timerCount = 0;
                    try {
                        BluetoothBLE.DeviceData data = (BluetoothBLE.DeviceData) msg.obj;
                        // The characteristic is marked delivered before its value is parsed, so a
                        // value that fails to parse still counts and processSend will not request
                        // it again.
                        setCharacteristicOk(data.characteristic);

                        switch (data.characteristic) {
                            case SMART_BELT_BATTERY_Characteristic:
                                battery = data.value[0];
                                break;
                            case SMART_BELT_DEVID_Characteristic:
                                DeviceID = new String(data.value);
                                break;
                            case SMART_BELT_DEVVV_Characteristic:
                                DeviceVV = new String(data.value);
                                break;
                            // Any other characteristic, including the range read, goes into node.
                            default:
                                // The four channels gather in the node; a full node goes to the
                                // callback with the time of the packet that completed it.
                                node.set(data.characteristic, data.value);
                                if (node.isOk()) {
                                    node.tv = data.tvMills;
                                    if (cb != null)
                                        cb.processData(node);
                                    node = new ManDataNode();
                                }
                                break;
                        }

                    } catch (Exception e) {
                        // A bad cast, a missing value or an empty array ends up here, and that
                        // message is dropped.
                        e.printStackTrace();
                    }

                    break;

                // Each 1005 moves the setup chain forward by one request.
                case 1005:
                    processSend();
                    break;
            }
        }
    };


    private final android.os.Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reconnect when there is no connection or no data arrived for more than 10 ticks
                    if (conn == null || timerCount > 10) {
                        // Example: data at tick 0 leaves timerCount at 0; the next 11 ticks raise
                        // it to 11, and the 12th tick sees 11 > 10, so about 12 s without data
                        // triggers a reconnect.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        // A null result leaves conn null, so the next tick tries again and
                        // lRetryCount keeps rising.
                        conn = BluetoothBLE.Instance.connect(context, device.getBluetoothDeviceMac(), handlerBluetooth);
                        stat.lRetryCount += 1;
                        timerCount = 0;
                    }

                    // The count is reset just above and then raised here, so after a reconnect it
                    // restarts at 1.
                    timerCount++;

                    break;
            }
        }
    };
}

/*
 * Runs one band connection and the data exchange over it. connect() prepares the processing module
 * for instance inst, opens the link and starts a one-second timer whose ticks reach handler, which
 * reopens the link after about twelve quiet seconds. Link events reach handlerBluetooth. After a
 * connect event, processSend works through a fixed sequence of reads and notification enables, one
 * step per call, then runs queued step-sync requests or asks the callback for work. Sensor and
 * accelerometer data are gathered into a BandDataNode and passed on once complete; pipe replies go
 * to the head of workList.
 */
package com.teltetec.smartband;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.teltetec.application.MainApplication;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.ProcessModule.SmartBelt_Data;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathStats;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathWaveData;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepDayStat;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepSectionStat;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.utils.ALog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SmartBandBLE {
    public static final int UUID_SMART_BELT_SERVERS			= 0x8001;
    public static final int UUID_SMART_BELT_IDSERVERS		= 0x180A;

    public static final int SMART_BELT_Sensor_Characteristic          =UUID_SMART_BELT_SERVERS+1;  // read/notify
    public static final int SMART_BELT_ACCX_Characteristic            =UUID_SMART_BELT_SERVERS+2;  // read/notify
    public static final int SMART_BELT_ACCY_Characteristic            =UUID_SMART_BELT_SERVERS+3;  // read/notify
    public static final int SMART_BELT_ACCZ_Characteristic            =UUID_SMART_BELT_SERVERS+4;  // read/notify
    public static final int SMART_BELT_ACC_RANGE_Characteristic       =UUID_SMART_BELT_SERVERS+5;  // read
    public static final int SMART_BELT_INFPIPE_Characteristic         =UUID_SMART_BELT_SERVERS+0x8E;  // write/notify
    public static final int SMART_BELT_BATTERY_Characteristic         =0x2A19;  			  // read/notify
    public static final int SMART_BELT_DEVID_Characteristic         =0x2A24;  			  // read
    public static final int SMART_BELT_DEVVV_Characteristic         =0x2A25;  			  // read

    public static final String ACTION_GATT_CONNECTED ="com.teltetec.smartwear.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED ="com.teltetec.smartwear.ACTION_GATT_DISCONNECTED";

    private BluetoothBLE.BluetoothConnect conn;
    private BluetoothBLE.DeviceInfo device;
    private Timer timer = null;

    /**
     * Connection counters for callers: times are System.currentTimeMillis() values, lRetryCount
     * counts timer-driven reconnects, lDisconnectCount counts disconnect events, and bConnect is
     * true between a connected event and the next disconnect.
     */
    public class Status{
        public long tvConnect;
        public long tvDisconnect;
        public long	lRetryCount;
        public long	lDisconnectCount;
        public boolean bConnect = false;
    }

    private Status stat = new Status();
    private int inst=0;
    /**
     * Ticks since the last connect event, data event or retry; handler retries once it passes 10.
     */
    private int timerCount = 0;
    private Context context;

    public int getInstanceId(){
        return inst;
    }
    public SmartBandBLE(Context context){
        this.context =context;
    }

    private ProcessCallback cb = null;

    public String DeviceID="";
    public String DeviceVV="";
    public byte battery = 0;

    /**
     * Sets up data, sleep and step processing for inst with default parameter objects before
     * opening the link, then resets the counters and drops queued step work. Returns false and
     * starts no timer when the first attempt yields no connection; after that, failures are
     * retried by the timer.
     */
    public boolean connect(BluetoothBLE.DeviceInfo device,ProcessCallback cb){
        ProcessModule.SmartBelt_TMdlInitInfo info = new ProcessModule.SmartBelt_TMdlInitInfo();
        ProcessModule.InitDataProcMdl(inst, info);

        ProcessModule.InitSleepAnalyzer(inst);

        ProcessModule.SmartBelt_TSStepCounterParams stepParams = new ProcessModule.SmartBelt_TSStepCounterParams();
        ProcessModule.InitStepCounter(inst);
        ProcessModule.SetParamsToStepCounter(inst,stepParams);

        stat.lDisconnectCount = 0;
        stat.lRetryCount = 0;
        stat.tvConnect = System.currentTimeMillis();
        stat.bConnect = false;

        this.device = device;
        this.cb = cb;
        timerCount = 0;
        workList.clear();
        conn = BluetoothBLE.Instance.connect(context,device.getBluetoothDeviceMac(),handlerBluetooth);
        if(conn!=null){
            timer = new Timer(true);
            // The TimerTask runs on the timer thread, so it only posts message 1; the reconnect
            // logic itself runs on handler's thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, 1000, 1000);
        }

        return conn!=null;
    }
    /**
     * Queued work is dropped first, then the timer is cancelled so ticks stop reconnecting, then
     * the link is closed. The processing module is released only if a connected event had been
     * seen.
     */
    public void disconnect(){
        workList.clear();
        if(isConnected()){
            timer.cancel();
            timer = null;
        }
        if(conn!=null){
            conn.disconnect();
            conn = null;
        }
        if(stat.bConnect){
            stat.bConnect = false;
            ProcessModule.ExitDataProcMdl(inst);
        }
    }

    /**
     * True from a successful connect() until disconnect(), whether or not the link is currently
     * up; bConnect tells that.
     */
    public boolean isConnected(){
        return timer!=null;
    }

    /**
     * Callbacks with empty defaults, so a subclass overrides only what it needs; all are called on
     * handlerBluetooth's thread.
     */
    public static class ProcessCallback{
        public void processBandData(BandDataNode data){};
        public void processBreathStat(SmartBelt_TSBreathStats stat){};
        public void processRequest(){};
        public void processStepStat(SmartBelt_TSStepDayStat stat){};
    }

    public Status getStat(){
        return stat;
    }

    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case 1:
                    // Retries every tick while no connection object exists. Otherwise, with no
                    // events, ticks at 1 s to 11 s count up and the 12th tick reconnects. The old
                    // link is closed first so two are not left open.
                    if(conn==null||timerCount>10){
                        ALog.i("SmartBeltBLE",device.getBluetoothDeviceName()+" retry reconnect "+device.getBluetoothDeviceMac());
                        if(conn!=null)
                            conn.disconnect();
                        conn = BluetoothBLE.Instance.connect(context,device.getBluetoothDeviceMac(),handlerBluetooth);

                        stat.lRetryCount++;
                        timerCount = 0;
                    }
                    timerCount++;
                    break;
            }
        }
    };

    /**
     * Pending step-sync requests: only the head is active, receiving processSend ticks and pipe
     * replies, and it is removed once its state turns negative.
     */
    private LinkedList<StepSyncWork> workList = new LinkedList<StepSyncWork>();

    /**
     * One step-sync exchange: state 0 means the request is still to be sent, 1 means replies are
     * awaited, and -1 means done. stat is filled in place and handed to processStepStat.
     */
    private class StepSyncWork{
        private int state = 0;
        private long timeSend = 0;
        private Calendar date;
        private SmartBelt_TSStepDayStat stat = new SmartBelt_TSStepDayStat();

        /**
         * A null date means today. stat keeps Calendar's zero-based month, and one is added
         * wherever the month goes into a packet.
         */
        public StepSyncWork(Calendar date){
            this.date = date;
            if(this.date==null)
                this.date = Calendar.getInstance();

            stat.year = this.date.get(Calendar.YEAR);
            stat.month = this.date.get(Calendar.MONTH);
            stat.day = this.date.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Called once per processSend after setup is complete. The first call writes the request
         * and moves to state 1; later calls end the exchange once more than 10 s pass since the
         * request or the last reply that refreshed timeSend.
         */
        private int send(){
            switch(state){
                case 0:{
                    Calendar current = Calendar.getInstance();

                    // Year is sent modulo 100 and Calendar's zero-based MONTH plus one, so every
                    // field fits in a byte.
                    byte year = (byte)(current.get(Calendar.YEAR)%100);
                    byte month = (byte)(current.get(Calendar.MONTH)+1);
                    byte day = (byte)current.get(Calendar.DAY_OF_MONTH);
                    byte hour = (byte)current.get(Calendar.HOUR_OF_DAY);
                    byte min = (byte)current.get(Calendar.MINUTE);
                    byte sec = (byte)current.get(Calendar.SECOND);

                    // Layout: 2, 1, the phone's current date and time as six bytes, then the
                    // requested month and day.
                    byte[] dataSend = new byte[]{2,1,year,month,day,hour,min,sec,(byte)(stat.month+1),(byte)stat.day};
                    conn.writeCharacteristic(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_INFPIPE_Characteristic,dataSend);

                    timeSend = current.getTimeInMillis();

                    state = 1;
                }
                break;
                case 1:
                    if(System.currentTimeMillis()-timeSend>10000){
                        state =-1;
                    }
                    break;
            }
            return state;
        }

        /**
         * Handles one pipe reply and returns the new state. A 0x42 in byte 1 marks a section reply
         * and is checked before length; 13-byte and 17-byte replies carry day totals.
         */
        private int recv(BluetoothBLE.DeviceData data){
            if(data.value[1]==0x42){
                // Section start is 12 bits: byte 18 plus the low nibble of byte 19. Bit 7 of byte
                // 19 says more replies follow, and bits 4 to 6 give the record count, of which at
                // most four are read. For example, 0x60 and 0x30 give start 96, no more replies
                // and three records, for sections 96, 95 and 94.
                int section_start = (data.value[18]&0xFF)+((data.value[19] & 0x0F)<<8); //1 based
                int flag = ((data.value[19]>>7) & 0x01);
                int num = (data.value[19]>>4)&0x07;
                int idx = 2;
                int section = 0;
                for(int i=0;i<num&&i<4;i++,idx+=4){

                    section = section_start-i;

                    SmartBelt_TSStepSectionStat sec = new SmartBelt_TSStepSectionStat();
                    // Records count down from the start section; the modulo keeps ids below 97,
                    // and ids of 0 or below are skipped, so sections 1 to 96 fill indexes 0 to 95.
                    sec.section = section%97;
                    if(sec.section>0){
                        // Each record is four bytes from byte 2: walk steps, then run steps, both
                        // unsigned 16-bit little-endian.
                        sec.walkSteps = (data.value[idx+0]&0xFF)+((data.value[idx+1]&0xFF)<<8);
                        sec.runSteps = (data.value[idx+2]&0xFF)+((data.value[idx+3]&0xFF)<<8);

                        stat.sections[sec.section-1] = sec;
                    }
                }
                // Each section reply restarts the 10 s timeout checked in send().
                timeSend = System.currentTimeMillis();
                if(flag==0){
                    cb.processStepStat(stat);
                    state = -1;
                }

            }else if (data.value.length==13){
                // Totals are 32-bit little-endian; masking the top byte would give the same int,
                // since shifting by 24 drops its extended sign bits. Totals are delivered on every
                // such reply, and byte 12 = 0 ends the exchange.
                stat.walkSteps= (data.value[4]&0xFF)+((data.value[5]&0xFF)<<8)+((data.value[6]&0xFF)<<16)+(data.value[7]<<24);
                stat.runSteps= (data.value[8]&0xFF)+((data.value[9]&0xFF)<<8)+((data.value[10]&0xFF)<<16)+(data.value[11]<<24);
                cb.processStepStat(stat);

                if(data.value[12]==0){
                    state = -1;
                }
            }else if(data.value.length==17){
                // Four unsigned 24-bit little-endian fields: walk steps, walk seconds, run steps
                // and run seconds. Byte 16 counts the replies still to come.
                stat.walkSteps= (data.value[4]&0xFF)+((data.value[5]&0xFF)<<8)+((data.value[6]&0xFF)<<16);
                stat.walkSeconds= (data.value[7]&0xFF)+((data.value[8]&0xFF)<<8)+((data.value[9]&0xFF)<<16);
                stat.runSteps= (data.value[10]&0xFF)+((data.value[11]&0xFF)<<8)+((data.value[12]&0xFF)<<16);
                stat.runSeconds= (data.value[13]&0xFF)+((data.value[14]&0xFF)<<8)+((data.value[15]&0xFF)<<16);

                byte bNextPackets = data.value[16];

                timeSend = System.currentTimeMillis();
                if(bNextPackets==0){
                    // With any steps on the day, the per-section breakdown is requested and the
                    // exchange stays in state 1 to take the 0x42 replies; with none, the totals
                    // are final.
                    if((stat.walkSteps+stat.runSteps)>0){
                        // The request is 2, 0x42, the target date as two-digit year, one-based
                        // month and day, then 96 and the section count as two little-endian bytes.
                        long sections = 96;
                        //send to get sector steps;
                        byte[] dataSend = new byte[]{2,0x42,(byte)(stat.year%100),(byte)(stat.month+1),(byte)stat.day,96,(byte)(sections&0xFF),(byte)(sections>>8)};
                        conn.writeCharacteristic(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_INFPIPE_Characteristic,dataSend);
                    }else{
                        cb.processStepStat(stat);
                        state = -1;
                    }
                }
            }
            return state;
        }
    }

    /**
     * Queues a request for the given day, or today when null; it starts once processSend reaches
     * the end of setup.
     */
    public void readStepData(Calendar date){
        workList.add(new StepSyncWork(date));
    }

    private final Handler handlerBluetooth = new Handler(){
        // Characteristic ids that have delivered data since the last connect event; processSend
        // reads each id until it appears here.
        private ArrayList<Integer> deliveredCharacteristics = new ArrayList<Integer>();
        // Collects the four payloads of one reading; it is replaced after each full reading so the
        // node given to the callback is never refilled.
        private BandDataNode node = new BandDataNode();
        private void setCharacteristicOk(int characteristic){
            if(!deliveredCharacteristics.contains(characteristic))
                deliveredCharacteristics.add(characteristic);
        }
        // Issues at most one operation per call, the first still needed in this order: read device
        // id, version, accelerometer range and battery, then enable battery, sensor, accelerometer
        // and pipe notifications. Only after all of them is the head step work advanced, or the
        // callback asked for a request when none is queued.
        public void processSend(){
            if(!deliveredCharacteristics.contains(SmartBandBLE.SMART_BELT_DEVID_Characteristic))
                conn.readCharacteristic(SmartBandBLE.UUID_SMART_BELT_IDSERVERS,SmartBandBLE.SMART_BELT_DEVID_Characteristic);
            else if(!deliveredCharacteristics.contains(SmartBandBLE.SMART_BELT_DEVVV_Characteristic))
                conn.readCharacteristic(SmartBandBLE.UUID_SMART_BELT_IDSERVERS,SmartBandBLE.SMART_BELT_DEVVV_Characteristic);
            else if(!deliveredCharacteristics.contains(SmartBandBLE.SMART_BELT_ACC_RANGE_Characteristic))
                conn.readCharacteristic(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_ACC_RANGE_Characteristic);
            else if(!deliveredCharacteristics.contains(SmartBandBLE.SMART_BELT_BATTERY_Characteristic))
                conn.readCharacteristic(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_BATTERY_Characteristic);
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_BATTERY_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_BATTERY_Characteristic, true);
            //begin notify
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_Sensor_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_Sensor_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_ACCX_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_ACCX_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_ACCY_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_ACCY_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_ACCZ_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_ACCZ_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SmartBandBLE.SMART_BELT_INFPIPE_Characteristic))
                conn.setCharacteristicNotification(SmartBandBLE.UUID_SMART_BELT_SERVERS,SmartBandBLE.SMART_BELT_INFPIPE_Characteristic, true);
            else{
                if(workList.isEmpty()){
                    if(cb!=null)
                        cb.processRequest();
                }else{
                    StepSyncWork work = workList.getFirst();
                    if(work.send()<0){
                        workList.removeFirst();
                    }
                }
            }
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what)
            {
                // Clearing the delivered list makes each reconnect repeat the whole setup sequence
                // from the first read.
                case 1001: // connected
                    stat.bConnect = true;
                    timerCount = 0;
                    deliveredCharacteristics.clear();
                    processSend();

                    MainApplication.getInstance().sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                    break;
                // The timer keeps running and timerCount is not reset, so the link is reopened
                // once timerCount passes 10.
                case 1002: // disconnected
                    ALog.i("SmartBeltBLE",device.getBluetoothDeviceMac()+"Disconnected from GATT server");
                    stat.lDisconnectCount++;
                    stat.bConnect = false;
                    stat.tvDisconnect = System.currentTimeMillis();
                    MainApplication.getInstance().sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                    break;
                case 1003: // characteristic data
                    timerCount = 0;
                    // An exception while parsing one packet is printed and dropped, so the handler
                    // keeps serving later messages.
                    try{
                        BluetoothBLE.DeviceData data = (BluetoothBLE.DeviceData)msg.obj;
                        setCharacteristicOk(data.characteristic);
                        switch(data.characteristic){
                            case SmartBandBLE.SMART_BELT_DEVID_Characteristic:{
                                DeviceID=new String(data.value);
                            }
                            break;
                            case SmartBandBLE.SMART_BELT_DEVVV_Characteristic:{
                                DeviceVV=new String(data.value);
                            }
                            break;
                            case SmartBandBLE.SMART_BELT_BATTERY_Characteristic:{
                                battery = data.value[0];
                            }
                            break;
                            case SmartBandBLE.SMART_BELT_INFPIPE_Characteristic:{
                                if(!workList.isEmpty()){
                                    StepSyncWork work = workList.getFirst();
                                    if(work.recv(data)<0){
                                        workList.removeFirst();
                                    }
                                }
                            }
                            break;
                            // Sensor and accelerometer data fill node. Range data only updates the
                            // static ACC_RANGE, and set ignores any other id.
                            default:{
                                node.set(data.characteristic,data.value);
                                if(node.isOk()){
                                    node.tv = data.tvMills;

                                    cb.processBandData(node);

                                    SmartBelt_Data sbData = new SmartBelt_Data();
                                    SmartBelt_TSBreathWaveData breathData = new SmartBelt_TSBreathWaveData();

                                    sbData.SPktTime.setDate(new java.util.Date(node.tv));
                                    sbData.daFbrSnsrData = node.getSensorData();
                                    sbData.daAccXData = node.getAccXData();
                                    sbData.daAccYData = node.getAccYData();
                                    sbData.daAccZData = node.getAccZData();
                                    sbData.iAccRange = BandDataNode.ACC_RANGE;

                                    // Breath stats are fetched and delivered only when both module
                                    // calls return 0.
                                    int ret = ProcessModule.SendBreathDataToDataProcMdl(inst, sbData, breathData);
                                    if(ret==0){
                                        SmartBelt_TSBreathStats statBreath = new SmartBelt_TSBreathStats();
                                        if(ProcessModule.RcvBreathStatsFrmDataProcMdl(inst,statBreath)==0){

                                            cb.processBreathStat(statBreath);
                                        }
                                    }

                                    node = new BandDataNode();
                                }
                                break;
                            }
                        }
                    }catch(Exception e){e.printStackTrace();}
                    break;
                // Each 1005 message advances the setup sequence or the head step work by one step.
                case 1005:
                    processSend();
                    break;
            }
        };
    };
}

package com.teltetec.smartbelt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.teltetec.application.MainApplication;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.ProcessModule.SmartBelt_Data;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathStats;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathWaveData;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepDayStat;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSStepSectionStat;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.device.StoreCommand;
import com.teltetec.utils.ALog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BLE link to one smart belt: set-up of the GATT reads and notifications, breath samples to the
 * processing module, the step and store commands over the command pipe, and the heart rate of a
 * version-2 belt. Written on the pattern of SmartBandBLE.
 */
public class SmartBeltBLE {
    public static final int UUID_SMART_BELT_SERVERS			= 0x8001;
    public static final int UUID_SMART_BELT_IDSERVERS		= 0x180A;
    /**
     * Standard Bluetooth SIG heart-rate service, served by version-2 belts.
     */
    public static final int UUID_HEART_RATE_SERVERS			= 0x180D;

    public static final int SMART_BELT_Sensor_Characteristic          =UUID_SMART_BELT_SERVERS+1;  // read/notify
    public static final int SMART_BELT_ACCX_Characteristic            =UUID_SMART_BELT_SERVERS+2;  // read/notify
    public static final int SMART_BELT_ACCY_Characteristic            =UUID_SMART_BELT_SERVERS+3;  // read/notify
    public static final int SMART_BELT_ACCZ_Characteristic            =UUID_SMART_BELT_SERVERS+4;  // read/notify
    public static final int SMART_BELT_ACC_RANGE_Characteristic       =UUID_SMART_BELT_SERVERS+5;  // read
    public static final int SMART_BELT_INFPIPE_Characteristic         =UUID_SMART_BELT_SERVERS+0x8E;  // write/notify
    public static final int SMART_BELT_BATTERY_Characteristic         =0x2A19;  			  // read/notify
    public static final int SMART_BELT_DEVID_Characteristic         =0x2A24;  			  // read
    public static final int SMART_BELT_DEVVV_Characteristic         =0x2A25;  			  // read
    /**
     * Heart Rate Measurement: byte 0 holds the flags, bit 0 set means a 16-bit rate.
     */
    public static final int SMART_BELT_HEART_RATE_Characteristic    =0x2A37;  			  // notify

    /**
     * Store commands on the pipe, framed like the step request: 2, code, the phone's time
     * (yy MM dd hh mm ss), then the storing minutes as a 16-bit little-endian value (-1 =
     * unlimited). The belt answers with 2, code, storing flag, the storing begin time (yy MM dd hh
     * mm ss, all 0 when nothing is stored), the minutes (16-bit LE) and a result byte (0 = done).
     */
    public static final byte STORE_ENABLE	= 0x51;
    public static final byte STORE_DISABLE	= 0x52;
    public static final byte STORE_CLEAR	= 0x53;
    public static final byte STORE_QUERY	= 0x54;

    public static final String ACTION_GATT_CONNECTED ="com.teltetec.smartwear.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED ="com.teltetec.smartwear.ACTION_GATT_DISCONNECTED";

    private BluetoothBLE.BluetoothConnect conn;
    private BluetoothBLE.DeviceInfo device;
    private Timer timer = null;

    public class Status{
        public long tvConnect;
        public long tvDisconnect;
        public long	lRetryCount;
        public long	lDisconnectCount;
        public boolean bConnect = false;
    }

    private Status stat = new Status();
    private int inst=0;
    private int timerCount = 0;
    private Context context;

    public int getInstanceId(){
        return inst;
    }
    public SmartBeltBLE(Context context){
        this.context =context;
    }

    private ProcessCallback cb = null;

    public String DeviceID="";
    public String DeviceVV="";
    public byte battery = 0;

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
            // Watchdog, one tick per second on the main-thread handler.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, 1000, 1000);
        }

        return conn!=null;
    }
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

    public boolean isConnected(){
        return timer!=null;
    }

    /**
     * No-op defaults; the pages override only what they need.
     */
    public static class ProcessCallback{
        public void processRequest(){};
        public void processBreathData(BeltDataNode data){};
        public void processBreathStat(SmartBelt_TSBreathStats stat){};
        public void processStepStat(SmartBelt_TSStepDayStat stat){};
        public void processHeartRate(double rate){};
    }

    /**
     * Answer of a store command. onResult gets the storing flag, the storing begin time in ms (0
     * when nothing is stored) and the minutes (-1 = unlimited); onFailed is called when the belt
     * gives no answer within 10 s or reports an error.
     */
    public interface StoreListener{
        void onResult(boolean storing, long beginTime, int minutes);
        void onFailed();
    }

    public Status getStat(){
        return stat;
    }

    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case 1:
                    if(conn==null||timerCount>10){
                        ALog.i("SmartBeltBLE",device.getBluetoothDeviceName()+" retry reconnect "+device.getBluetoothDeviceMac());
                        if(conn!=null)
                            conn.disconnect();
                        conn = BluetoothBLE.Instance.connect(context,device.getBluetoothDeviceMac(),handlerBluetooth);

                        stat.lRetryCount++;
                        timerCount = 0;
                    }
                    timerCount++;
                    // A silent or absent belt sends nothing that would run the works: the head
                    // work's timeout is checked here too (ended as unanswered, sent or not).
                    if(!workList.isEmpty()&&workList.getFirst().timeout()){
                        PipeWork work = workList.removeFirst();
                        work.state = 1;
                        work.send();
                    }
                    break;
            }
        }
    };

    private LinkedList<PipeWork> workList = new LinkedList<PipeWork>();

    /**
     * One request on the command pipe: 0 = not yet sent, 1 = waiting for replies, -1 = finished.
     * The timeout counts from the queuing, then from the last send or reply.
     */
    private abstract class PipeWork{
        protected int state = 0;
        protected long timeSend = System.currentTimeMillis();

        abstract int send();
        abstract int recv(BluetoothBLE.DeviceData data);

        protected boolean timeout(){
            return System.currentTimeMillis()-timeSend>10000;
        }

        protected byte[] request(byte code, byte b8, byte b9){
            Calendar current = Calendar.getInstance();
            timeSend = System.currentTimeMillis();
            return new byte[]{2,code,
                    (byte)(current.get(Calendar.YEAR)%100),
                    (byte)(current.get(Calendar.MONTH)+1),
                    (byte)current.get(Calendar.DAY_OF_MONTH),
                    (byte)current.get(Calendar.HOUR_OF_DAY),
                    (byte)current.get(Calendar.MINUTE),
                    (byte)current.get(Calendar.SECOND),
                    b8,b9};
        }
    }

    private class StepSyncWork extends PipeWork{
        private SmartBelt_TSStepDayStat stat = new SmartBelt_TSStepDayStat();

        /**
         * A null date means today. Month is kept 0-based as Calendar gives it and sent +1.
         */
        public StepSyncWork(Calendar date){
            if(date==null)
                date = Calendar.getInstance();

            stat.year = date.get(Calendar.YEAR);
            stat.month = date.get(Calendar.MONTH);
            stat.day = date.get(Calendar.DAY_OF_MONTH);
        }

        int send(){
            switch(state){
                case 0:
                    // The phone's current time, then the target month and day.
                    conn.writeCharacteristic(UUID_SMART_BELT_SERVERS,SMART_BELT_INFPIPE_Characteristic,
                            request((byte)1,(byte)(stat.month+1),(byte)stat.day));
                    state = 1;
                    break;
                case 1:
                    if(timeout()){
                        state =-1;
                    }
                    break;
            }
            return state;
        }

        int recv(BluetoothBLE.DeviceData data){
            if(data.value[1]==0x42){
                // Section replies: up to 4 records (walk u16, run u16) counting back from the start
                // section; byte 19 holds the more-to-come flag, the count and the high start bits.
                int section_start = (data.value[18]&0xFF)+((data.value[19] & 0x0F)<<8); //1 based
                int flag = ((data.value[19]>>7) & 0x01);
                int num = (data.value[19]>>4)&0x07;
                int idx = 2;
                for(int i=0;i<num&&i<4;i++,idx+=4){
                    SmartBelt_TSStepSectionStat sec = new SmartBelt_TSStepSectionStat();
                    sec.section = (section_start-i)%97;
                    if(sec.section>0){
                        sec.walkSteps = (data.value[idx+0]&0xFF)+((data.value[idx+1]&0xFF)<<8);
                        sec.runSteps = (data.value[idx+2]&0xFF)+((data.value[idx+3]&0xFF)<<8);

                        stat.sections[sec.section-1] = sec;
                    }
                }
                timeSend = System.currentTimeMillis();
                if(flag==0){
                    cb.processStepStat(stat);
                    state = -1;
                }

            }else if (data.value.length==13){
                // Older firmware: 32-bit walk and run totals, byte 12 equal to 0 ends the work.
                stat.walkSteps= (data.value[4]&0xFF)+((data.value[5]&0xFF)<<8)+((data.value[6]&0xFF)<<16)+(data.value[7]<<24);
                stat.runSteps= (data.value[8]&0xFF)+((data.value[9]&0xFF)<<8)+((data.value[10]&0xFF)<<16)+(data.value[11]<<24);
                cb.processStepStat(stat);

                if(data.value[12]==0){
                    state = -1;
                }
            }else if(data.value.length==17){
                // 24-bit step and second counts; byte 16 gives the packets still to come.
                stat.walkSteps= u24(data.value,4);
                stat.walkSeconds= u24(data.value,7);
                stat.runSteps= u24(data.value,10);
                stat.runSeconds= u24(data.value,13);

                timeSend = System.currentTimeMillis();
                if(data.value[16]==0){
                    if((stat.walkSteps+stat.runSteps)>0){
                        long sections = 96;
                        // ask for the 96 quarter-hour sections of the day
                        byte[] dataSend = new byte[]{2,0x42,(byte)(stat.year%100),(byte)(stat.month+1),(byte)stat.day,96,(byte)(sections&0xFF),(byte)(sections>>8)};
                        conn.writeCharacteristic(UUID_SMART_BELT_SERVERS,SMART_BELT_INFPIPE_Characteristic,dataSend);
                    }else{
                        cb.processStepStat(stat);
                        state = -1;
                    }
                }
            }
            return state;
        }
    }

    private class StoreWork extends PipeWork{
        private byte code;
        private short minutes;
        private StoreListener listener;

        StoreWork(byte code, short minutes, StoreListener listener){
            this.code = code;
            this.minutes = minutes;
            this.listener = listener;
        }

        int send(){
            switch(state){
                case 0:
                    conn.writeCharacteristic(UUID_SMART_BELT_SERVERS,SMART_BELT_INFPIPE_Characteristic,
                            request(code,(byte)(minutes&0xFF),(byte)((minutes>>8)&0xFF)));
                    state = 1;
                    break;
                case 1:
                    if(timeout()){
                        state = -1;
                        if(listener!=null)
                            listener.onFailed();
                    }
                    break;
            }
            return state;
        }

        int recv(BluetoothBLE.DeviceData data){
            if(data.value.length>=12&&data.value[0]==2&&data.value[1]==code){
                state = -1;
                if(listener==null)
                    return state;
                if(data.value[11]!=0){
                    listener.onFailed();
                    return state;
                }
                long begin = 0;
                if(data.value[3]!=0){
                    Calendar c = Calendar.getInstance();
                    c.set(2000+data.value[3],data.value[4]-1,data.value[5],data.value[6],data.value[7],data.value[8]);
                    c.set(Calendar.MILLISECOND,0);
                    begin = c.getTimeInMillis();
                }
                int min = (short)((data.value[9]&0xFF)|((data.value[10]&0xFF)<<8));
                listener.onResult(data.value[2]!=0,begin,min);
            }
            return state;
        }
    }

    private static int u24(byte[] v,int offset){
        return (v[offset]&0xFF)+((v[offset+1]&0xFF)<<8)+((v[offset+2]&0xFF)<<16);
    }

    /**
     * Works queue up and run one at a time from the head.
     */
    public void readStepData(Calendar date){
        workList.add(new StepSyncWork(date));
    }

    /**
     * Queues a store command; minutes is the storing time (-1 = unlimited), used by EnableStore.
     */
    public void sendStoreCommand(StoreCommand command, short minutes, StoreListener listener){
        byte code;
        switch(command){
            case EnableStore: code = STORE_ENABLE; break;
            case DisableStore: code = STORE_DISABLE; break;
            case ClearStore: code = STORE_CLEAR; break;
            default: code = STORE_QUERY; break;
        }
        workList.add(new StoreWork(code,minutes,listener));
    }

    /**
     * Drops the answers of the queued store commands (the screen that asked is gone).
     */
    public void cancelStoreCommands(){
        for(Iterator<PipeWork> it = workList.iterator(); it.hasNext();){
            PipeWork work = it.next();
            if(work instanceof StoreWork){
                if(work.state==0)
                    it.remove();
                else
                    ((StoreWork)work).listener = null;
            }
        }
    }

    private final Handler handlerBluetooth = new Handler(){
        // Characteristics that have delivered a value; cleared on each connect so set-up repeats
        // after a reconnect.
        private ArrayList<Integer> deliveredCharacteristics = new ArrayList<Integer>();
        private BeltDataNode node = new BeltDataNode();
        private void setCharacteristicOk(int characteristic){
            if(!deliveredCharacteristics.contains(characteristic))
                deliveredCharacteristics.add(characteristic);
        }
        // At most one GATT operation per call, in a fixed order; pipe works run once every
        // notification is on.
        public void processSend(){
            if(!deliveredCharacteristics.contains(SMART_BELT_DEVID_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_IDSERVERS,SMART_BELT_DEVID_Characteristic);
            else if(!deliveredCharacteristics.contains(SMART_BELT_DEVVV_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_IDSERVERS,SMART_BELT_DEVVV_Characteristic);
            else if(!deliveredCharacteristics.contains(SMART_BELT_ACC_RANGE_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_SERVERS,SMART_BELT_ACC_RANGE_Characteristic);
            else if(!deliveredCharacteristics.contains(SMART_BELT_BATTERY_Characteristic))
                conn.readCharacteristic(UUID_SMART_BELT_SERVERS,SMART_BELT_BATTERY_Characteristic);
            else if(!conn.isCharacteristicEnable(SMART_BELT_BATTERY_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_BATTERY_Characteristic, true);
            //begin notify
            else if(!conn.isCharacteristicEnable(SMART_BELT_Sensor_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_Sensor_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SMART_BELT_ACCX_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_ACCX_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SMART_BELT_ACCY_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_ACCY_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SMART_BELT_ACCZ_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_ACCZ_Characteristic, true);
            else if(!conn.isCharacteristicEnable(SMART_BELT_INFPIPE_Characteristic))
                conn.setCharacteristicNotification(UUID_SMART_BELT_SERVERS,SMART_BELT_INFPIPE_Characteristic, true);
            // A version-2 belt's heart rate; a belt without the service goes on to the works.
            else if(device.getVersion()==2&&!conn.isCharacteristicEnable(SMART_BELT_HEART_RATE_Characteristic)
                    &&conn.setCharacteristicNotification(UUID_HEART_RATE_SERVERS,SMART_BELT_HEART_RATE_Characteristic, true))
                return;
            else{
                if(workList.isEmpty()){
                    if(cb!=null)
                        cb.processRequest();
                }else{
                    PipeWork work = workList.getFirst();
                    if(work.send()<0){
                        workList.remove(work);
                    }
                }
            }
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what)
            {
                case 1001: // connected
                    stat.bConnect = true;
                    timerCount = 0;
                    deliveredCharacteristics.clear();
                    processSend();

                    MainApplication.getInstance().sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                    break;
                case 1002: // disconnected
                    ALog.i("SmartBeltBLE",device.getBluetoothDeviceMac()+"Disconnected from GATT server");
                    stat.lDisconnectCount++;
                    stat.bConnect = false;
                    stat.tvDisconnect = System.currentTimeMillis();
                    MainApplication.getInstance().sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                    break;
                case 1003: // characteristic data
                    timerCount = 0;
                    try{
                        BluetoothBLE.DeviceData data = (BluetoothBLE.DeviceData)msg.obj;
                        setCharacteristicOk(data.characteristic);
                        switch(data.characteristic){
                            case SMART_BELT_DEVID_Characteristic:
                                DeviceID=new String(data.value);
                                break;
                            case SMART_BELT_DEVVV_Characteristic:
                                DeviceVV=new String(data.value);
                                break;
                            case SMART_BELT_BATTERY_Characteristic:
                                battery = data.value[0];
                                break;
                            case SMART_BELT_HEART_RATE_Characteristic:{
                                int rate = (data.value[0]&0x01)==0 ? (data.value[1]&0xFF)
                                        : (data.value[1]&0xFF)+((data.value[2]&0xFF)<<8);
                                cb.processHeartRate(rate);
                            }
                            break;
                            case SMART_BELT_INFPIPE_Characteristic:
                                // Pipe replies go to the head work only.
                                if(!workList.isEmpty()){
                                    PipeWork work = workList.getFirst();
                                    if(work.recv(data)<0){
                                        workList.remove(work);
                                    }
                                }
                                break;
                            default:{
                                // Channels accumulate until all four are present; the node takes
                                // the time of the packet that completes it.
                                node.set(data.characteristic,data.value);
                                if(node.isOk()){
                                    node.tv = data.tvMills;

                                    cb.processBreathData(node);

                                    SmartBelt_Data sbData = new SmartBelt_Data();
                                    SmartBelt_TSBreathWaveData breathData = new SmartBelt_TSBreathWaveData();

                                    sbData.SPktTime.setDate(new java.util.Date(node.tv));
                                    sbData.daFbrSnsrData = node.getSensorData();
                                    sbData.daAccXData = node.getAccXData();
                                    sbData.daAccYData = node.getAccYData();
                                    sbData.daAccZData = node.getAccZData();
                                    sbData.iAccRange = BeltDataNode.ACC_RANGE;

                                    int ret = ProcessModule.SendBreathDataToDataProcMdl(inst, sbData, breathData);
                                    if(ret==0){
                                        SmartBelt_TSBreathStats statBreath = new SmartBelt_TSBreathStats();
                                        if(ProcessModule.RcvBreathStatsFrmDataProcMdl(inst,statBreath)==0){
                                            cb.processBreathStat(statBreath);
                                        }
                                    }

                                    node = new BeltDataNode();
                                }
                                break;
                            }
                        }
                    }catch(Exception e){e.printStackTrace();}
                    break;
                case 1005:
                    processSend();
                    break;
            }
        };
    };
}

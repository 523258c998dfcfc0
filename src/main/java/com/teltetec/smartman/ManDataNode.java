/*
 * Collects one packet set from four BLE characteristics: fibre sensor plus X, Y and Z
 * acceleration. Each 20-byte payload decodes into ten 16-bit little-endian samples. set stores
 * copies by characteristic id, and isOk reports whether all four payloads have arrived. storeTxt
 * writes the ten samples as ten tab-separated text rows stamped with tv. Acceleration scaling
 * depends on the static ACC_RANGE, which a range packet updates for every node at once.
 */
package com.teltetec.smartman;

import com.teltetec.aswear.AVP;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ManDataNode {
    /**
     * Static, so it is shared by every node. Until the range is read it stays 0 and every
     * acceleration value is 0.
     */
    public static int ACC_RANGE=0;
    /**
     * Rows written per storeTxt call, matching the ten byte pairs each decoder reads, so every
     * payload needs at least 20 bytes.
     */
    public final static int counter=10;

    //timeval
    public long tv=0;
    //Characteristic
    public byte baFbrSnsrData[]=null;
    public byte baAccXData[]=null;
    public byte baAccYData[]=null;
    public byte baAccZData[]=null;
    /**
     * The range packet is not required here, so a node can be complete while ACC_RANGE is still 0.
     */
    public boolean isOk(){
        if(baFbrSnsrData==null)
            return false;
        if(baAccXData==null)
            return false;
        if(baAccYData==null)
            return false;
        if(baAccZData==null)
            return false;
        return true;
    }

    public double[] getSensorData(){
        return this.analyManData(baFbrSnsrData);
    }
    public double[] getAccXData() {
        return this.analyACCdata(baAccXData);
    }
    public double[] getAccYData() {
        return this.analyACCdata(baAccYData);
    }
    public double[] getAccZData() {
        return this.analyACCdata(baAccZData);
    }
    /**
     * Data is cloned, so the caller may reuse its buffer. Unknown ids are ignored. For the range
     * only data[0] is read, as a signed byte.
     */
    public void set(int id,byte[] data){
        switch (id){
            case SManBLE.SMART_BELT_Sensor_Characteristic:
                baFbrSnsrData=data.clone();
                break;
            case SManBLE.SMART_BELT_ACCX_Characteristic:
                baAccXData=data.clone();
                break;
            case SManBLE.SMART_BELT_ACCY_Characteristic:
                baAccYData=data.clone();
                break;
            case SManBLE.SMART_BELT_ACCZ_Characteristic:
                baAccZData=data.clone();
                break;
            case SManBLE.SMART_BELT_ACC_RANGE_Characteristic:
                ACC_RANGE=data[0];
                break;
        }
    }
    /**
     * Returns the next free row number: row 100 writes rows 100 to 109 and returns 110, and a
     * missing file writes nothing and returns row unchanged. Decoding runs before the try, so a
     * null or short payload throws to the caller. Only formatting and writing errors are caught
     * and logged; by a failed write, row has already advanced by ten.
     */
    public long storeTxt(AVP.RawFile txtFile, long row){
        if(txtFile.exists()){
            double[] sensor=this.getSensorData();
            double[] accx=this.getAccXData();
            double[] accy=this.getAccYData();
            double[] accz=this.getAccZData();

            String strData;
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DecimalFormat df1=new DecimalFormat("0.00");
            DecimalFormat df2=new DecimalFormat("0.0000");

            try {
                //各列之间用\t分隔，每行以换行符结尾
                strData="";
                for(int i=0;i<ManDataNode.counter;i++){
                    strData=strData+String.valueOf(row)+"\t";
                    // All ten rows carry the same timestamp, formatted in the default time zone.
                    strData=strData+sDateFormat.format(this.tv)+"\t";
                    // Sensor values keep two decimals, accelerations four.
                    strData=strData+df1.format(sensor[i])+"\t";
                    strData=strData+df2.format(accx[i])+"\t";
                    strData=strData+df2.format(accy[i])+"\t";
                    strData=strData+df2.format(accz[i])+"\n";
                    row++;
                }
                // The whole ten-row block is handed over in a single call.
                txtFile.putContent(strData);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return row;
    }
    /* ------------解析传感器数据------- */
    private double[] analyManData(byte[] BCharacteristic){
        double[] datas = { shortUnsignedAtOffset(BCharacteristic, 0),
                shortUnsignedAtOffset(BCharacteristic,2),
                shortUnsignedAtOffset(BCharacteristic,4),
                shortUnsignedAtOffset(BCharacteristic,6),
                shortUnsignedAtOffset(BCharacteristic,8),
                shortUnsignedAtOffset(BCharacteristic,10),
                shortUnsignedAtOffset(BCharacteristic,12),
                shortUnsignedAtOffset(BCharacteristic,14),
                shortUnsignedAtOffset(BCharacteristic,16),
                shortUnsignedAtOffset(BCharacteristic,18) };
        return datas;
    }
    /* ------------解析加速度数据------- */
    private double[] analyACCdata(byte[] BCharacteristic){
        double[] datas = { shortAtOffset(BCharacteristic, 0),
                shortAtOffset(BCharacteristic,2),
                shortAtOffset(BCharacteristic,4),
                shortAtOffset(BCharacteristic,6),
                shortAtOffset(BCharacteristic,8),
                shortAtOffset(BCharacteristic,10),
                shortAtOffset(BCharacteristic,12),
                shortAtOffset(BCharacteristic,14),
                shortAtOffset(BCharacteristic,16),
                shortAtOffset(BCharacteristic,18) };
        return datas;
    }
    /**
     * 获取传感器数据 with unsigned
     * @param byteSensordata
     * @param offset
     * @return double SensorData
     */
    private static double shortUnsignedAtOffset(byte[] byteSensordata,int offset){
        int lowerByte = byteSensordata[offset] & 0xFF;
        int upperByte = byteSensordata[offset+1] & 0xFF;
        int Value=(upperByte<<8)+lowerByte;
        // Integer arithmetic, truncated before widening to double. Example: Value 32768 gives
        // 491,520,000 / 32767 = 15000. A raw 65535 divides by 1, as 65534 does.
        return(15000*Value/Math.max(65535-Value,1));
    }
    /**
     *@取加速度数据
     */
    private static double shortAtOffset(byte[] byteACCdata, int offset){
        int lowerByte = byteACCdata[offset] & 0xFF;
        // Not masked, so the high byte keeps its sign and the combined value spans -32768 to
        // 32767.
        int upperByte = byteACCdata[offset+1];
        DecimalFormat df =new DecimalFormat("#.##");
        int value;
        value=upperByte;
        value=value<<8;
        value+=lowerByte;
        // Maps the full signed range onto plus or minus ACC_RANGE. Bytes 0x00, 0x40 give 16384,
        // which is 2.0 with ACC_RANGE 4; bytes 0x00, 0xC0 give -16384, which is -2.0.
        double result_value=((double)value*ACC_RANGE/32768);

        // Rounds to at most two decimals through a string round trip, so 1.23456 becomes 1.23.
        return (Double.parseDouble(df.format(result_value)));
    }
}

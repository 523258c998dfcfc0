/*
 * Collects one reading from the band. set() copies each sensor or accelerometer payload into its
 * own slot, and isOk() reports when all four are present. The getters then decode ten 16-bit
 * samples each, and storeTxt() writes them as ten tab-separated text rows. The accelerometer range
 * arrives on its own characteristic and is kept in the static ACC_RANGE, so it is shared by every
 * node and applies to all later accelerometer decoding.
 */
package com.teltetec.smartband;

import com.teltetec.aswear.AVP;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BandDataNode {
    /**
     * Full-scale value used when scaling signed accelerometer samples; it is zero until the range
     * characteristic arrives, and until then every decoded acceleration is 0.
     */
    public static int ACC_RANGE = 0;

    /**
     * Call the getters only when this returns true: each decode reads bytes 0 to 19 of its array,
     * so a missing array or one shorter than 20 bytes throws.
     */
    public boolean isOk(){
        return	baFbrSnsrData!=null&&
                baAccXData!=null&&
                baAccYData!=null&&
                baAccZData!=null;
    }

    public double[] getSensorData(){
        return analyBandData(baFbrSnsrData);
    }

    public double[] getAccXData(){
        return analyACCdata(baAccXData);
    }

    public double[] getAccYData(){
        return analyACCdata(baAccYData);
    }

    public double[] getAccZData(){
        return analyACCdata(baAccZData);
    }

    /**
     * Unknown characteristic ids are ignored. Payloads are cloned so the caller may reuse its
     * buffer, and a second payload for the same characteristic replaces the first.
     */
    public void set(int characteristic,byte[] value){
        switch(characteristic)
        {
            case SmartBandBLE.SMART_BELT_Sensor_Characteristic:
                baFbrSnsrData = value.clone();
                break;
            case SmartBandBLE.SMART_BELT_ACCX_Characteristic:
                baAccXData = value.clone();
                break;
            case SmartBandBLE.SMART_BELT_ACCY_Characteristic:
                baAccYData = value.clone();
                break;
            case SmartBandBLE.SMART_BELT_ACCZ_Characteristic:
                baAccZData = value.clone();
                break;
            case SmartBandBLE.SMART_BELT_ACC_RANGE_Characteristic:
                // Only the first byte is used, taken as a signed Java byte.
                ACC_RANGE = value[0];
                break;
        }
    }
    /**
     * Rows written per storeTxt call; it must not exceed the ten samples each decode returns.
     */
    public final static int counter = 10;
    /**
     * Timestamp in milliseconds; storeTxt writes the same value on all ten rows.
     */
    public long tv = 0;
    public byte[] baFbrSnsrData = null;
    public byte[] baAccXData = null;
    public byte[] baAccYData = null;
    public byte[] baAccZData = null;

    /**
     * Returns the next free row id: offsetID plus ten when the file exists, or offsetID unchanged
     * when it does not. For example, offsetID 100 writes rows 100 to 109 and returns 110. A
     * failure in putContent is only printed, and the id still advances.
     */
    public long storeTxt(AVP.RawFile file,long offsetID){
        if(file.exists()){
            double[] sensorData = getSensorData();
            double[] accxData = getAccXData();
            double[] accyData = getAccYData();
            double[] acczData = getAccZData();

            SimpleDateFormat sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DecimalFormat df1 = new DecimalFormat("0.00");
            DecimalFormat df2 = new DecimalFormat("0.0000");
            try{
                String strData = "";
                for(int i=0;i<counter;i++){
                    strData += String.valueOf(offsetID)+"\t";
                    strData += sDateFormat.format(tv)+"\t";
                    strData += df1.format(sensorData[i])+"\t";
                    strData += df2.format(accxData[i])+"\t";
                    strData += df2.format(accyData[i])+"\t";
                    strData += df2.format(acczData[i])+"\n";
                    offsetID++;
                }
                file.putContent(strData);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return offsetID;
    }
    private  double[] analyBandData(byte[] BCharacteristic){
        double[] datas = new double[]{
                shortUnsignedAtOffset(BCharacteristic, 0),
                shortUnsignedAtOffset(BCharacteristic, 2),
                shortUnsignedAtOffset(BCharacteristic, 4),
                shortUnsignedAtOffset(BCharacteristic, 6),
                shortUnsignedAtOffset(BCharacteristic, 8),
                shortUnsignedAtOffset(BCharacteristic, 10),
                shortUnsignedAtOffset(BCharacteristic, 12),
                shortUnsignedAtOffset(BCharacteristic, 14),
                shortUnsignedAtOffset(BCharacteristic, 16),
                shortUnsignedAtOffset(BCharacteristic, 18),

        };
        return datas;
    }

    private  double[] analyACCdata(byte[] BCharacteristic){
        double[] datas = new double[]{
                shortAtOffset(BCharacteristic, 0),
                shortAtOffset(BCharacteristic, 2),
                shortAtOffset(BCharacteristic, 4),
                shortAtOffset(BCharacteristic, 6),
                shortAtOffset(BCharacteristic, 8),
                shortAtOffset(BCharacteristic, 10),
                shortAtOffset(BCharacteristic, 12),
                shortAtOffset(BCharacteristic, 14),
                shortAtOffset(BCharacteristic, 16),
                shortAtOffset(BCharacteristic, 18),
        };
        return datas;
    }
    private static double shortUnsignedAtOffset(byte[] byteSensordata,int offset)
    {
        int lowerByte = byteSensordata[offset] & 0xFF;
        int upperByte = byteSensordata[offset+1] & 0xFF;

        // Unsigned little-endian 16-bit value, then integer division: 32768 gives 491520000/32767
        // = 15000. The product stays below 2^31 for every 16-bit raw value; the full-scale 65535
        // divides by 1.
        int Value = (upperByte << 8) + lowerByte;
        return Value*15000/Math.max(65535-Value,1);
    }
    private static double shortAtOffset(byte[] byteACCdata,int offset){
        int lowerByte = byteACCdata[offset] & 0xFF;
        // The upper byte is not masked, so it sign-extends and the sample is a signed 16-bit
        // value: bytes 0x00,0xC0 give -16384, which with ACC_RANGE 2 becomes -16384*2/32768 =
        // -1.0.
        int upperByte = byteACCdata[offset+1];
        // US symbols keep the decimal point a dot, so parseDouble can read the text back under any
        // default locale; the format and parse pair rounds the value to two decimals.
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        double result_value = (double)((upperByte << 8) + lowerByte)*ACC_RANGE/(32768);
        return Double.parseDouble(df.format(result_value));
    }
}

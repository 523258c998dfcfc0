/*
 * Checks that BandDataNode turns raw acceleration and sensor characteristics into scaled values.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class BandDataNodeTest {

    @Test
    public void decodesAccelerationWithADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // The German default locale uses a decimal comma, so the decoder's rounding to two
        // decimals must not depend on locale formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            BandDataNode node = new BandDataNode();
            // The range byte is kept in the static ACC_RANGE, so the finally block resets it for
            // other tests.
            node.set(SmartBandBLE.SMART_BELT_ACC_RANGE_Characteristic, new byte[]{4});
            byte[] x = new byte[20];
            x[0] = (byte) 0xE8;             // 1000 * 4 g / 32768 = 0.122 g
            x[1] = 0x03;
            x[3] = (byte) 0xF0;             // -4096 = -0.5 g
            node.set(SmartBandBLE.SMART_BELT_ACCX_Characteristic, x);
            // Samples are little-endian signed 16-bit pairs, and 0.122 g is expected rounded to
            // 0.12.
            assertEquals(0.12, node.getAccXData()[0], 1e-9);
            assertEquals(-0.5, node.getAccXData()[1], 1e-9);
        } finally {
            Locale.setDefault(locale);
            BandDataNode.ACC_RANGE = 0;
        }
    }

    @Test
    public void decodesTheFullScaleSensorValue() {
        BandDataNode node = new BandDataNode();
        byte[] sensor = new byte[20];
        sensor[0] = sensor[1] = (byte) 0xFF;    // 65535
        node.set(SmartBandBLE.SMART_BELT_Sensor_Characteristic, sensor);
        // 0xFFFF decodes as unsigned 65535, not -1, and is scaled by 15000.
        assertEquals(65535 * 15000, node.getSensorData()[0], 0);
    }
}

/*
 * Checks that a connected band's live breath rate reaches the panel and is cleared once breaths
 * stop.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BandConnectTest extends BandTestBase {

    @Test
    public void connectsAndShowsTheLiveBreathRate() throws Exception {
        startWithBand(0, 0);
        // The BLE link must have taken the simulated band's device id.
        assertEquals(band.deviceId(), main.ble.DeviceID);
        band.setBreathRate(12);
        pass(30);
        assertEquals("12", panelText(R.id.tv_breath_rate));

        // without breaths for 15 ticks (a minute) the rate is no longer shown
        band.dropLink();
        panelTicks(15);
        // "N" is the text shown when there is no rate.
        assertEquals("N", panelText(R.id.tv_breath_rate));
    }
}

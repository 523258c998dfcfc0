/*
 * Exercises ProcessModule's computations on synthetic data, with no Android involved. breathe
 * feeds a sine-wave breathing signal to channel 0, one 10-sample packet per second, and after each
 * packet drains every breath statistic that is ready. The tests use these breaths to check rate,
 * timing and the posture found from a fixed acceleration. Other tests check the step distance and
 * calorie formulas, and the sleep analyzer, which takes one sample per call at 600 samples a
 * minute.
 */
package com.teltetec.aswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltetec.aswear.ProcessModule.SleepAnalyzerOut;
import com.teltetec.aswear.ProcessModule.SmartBelt_Data;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathStats;
import com.teltetec.aswear.ProcessModule.SmartBelt_TSBreathWaveData;
import com.teltetec.aswear.ProcessModule.SmartBelt_TMdlInitInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Plain Java: no Android needed. Signals at 10 Hz, 10 samples a packet, as the devices send them. */
public class ProcessModuleTest {

    /** Feeds seconds of a breathing signal (rate per minute) with a fixed acceleration, returns the breaths. */
    private static List<SmartBelt_TSBreathStats> breathe(double rate, int seconds, double[] g, int range) {
        // Channel 0 is initialised again on every call, so no state carries over from an earlier
        // run.
        ProcessModule.InitDataProcMdl(0, new SmartBelt_TMdlInitInfo());
        List<SmartBelt_TSBreathStats> got = new ArrayList<>();
        long t0 = 1_700_000_000_000L;
        for (int p = 0; p < seconds; p++) {
            SmartBelt_Data d = new SmartBelt_Data();
            d.daFbrSnsrData = new double[10];
            d.daAccXData = new double[10];
            d.daAccYData = new double[10];
            d.daAccZData = new double[10];
            d.iAccRange = range;
            for (int i = 0; i < 10; i++) {
                double t = p + i / 10.0;
                // A baseline of 15000 and an amplitude of 2500 at rate breaths per minute; a rate
                // of 12 gives a 5 s period. The 0.5-per-second drift keeps the baseline from being
                // flat.
                d.daFbrSnsrData[i] = 15000 + 2500 * Math.sin(2 * Math.PI * rate / 60 * t) + 0.5 * t;
                d.daAccXData[i] = g[0];
                d.daAccYData[i] = g[1];
                d.daAccZData[i] = g[2];
            }
            // The packet's time is that of its last sample, 0.9 s after its first.
            d.SPktTime.setDate(new Date(t0 + p * 1000L + 900));
            assertEquals(0, ProcessModule.SendBreathDataToDataProcMdl(0, d, new SmartBelt_TSBreathWaveData()));
            SmartBelt_TSBreathStats s = new SmartBelt_TSBreathStats();
            // RcvBreathStatsFrmDataProcMdl returns 0 while a breath is waiting, so this loop takes
            // every breath ready after this packet, each into a new object.
            while (ProcessModule.RcvBreathStatsFrmDataProcMdl(0, s) == 0) {
                got.add(s);
                s = new SmartBelt_TSBreathStats();
            }
        }
        return got;
    }

    @Test
    public void findsTheBreathRateOfASignal() {
        List<SmartBelt_TSBreathStats> got = breathe(12, 60, new double[]{0, 0, 1}, 4);
        // 60 s at 12 breaths a minute holds 12 cycles, so at least 10 complete breaths are
        // expected.
        assertTrue(got.size() >= 10);
        SmartBelt_TSBreathStats last = got.get(got.size() - 1);
        assertEquals(12, last.dInstantFreq, 0.5);
        // 60 s divided by 12 gives 5 s per breath, split into about 2.5 s in and 2.5 s out.
        assertEquals(5, last.dBrthTime, 0.2);
        assertEquals(last.dBrthTime, last.dInspiratoryTime + last.dExspiratoryTime, 1e-9);
        assertEquals(2.5, last.dInspiratoryTime, 0.3);
        assertEquals(12, last.dAvgBrthFreq, 0.5);
        // About 50 entries, which matches a 5 s breath at 10 samples a second.
        assertEquals(50, last.eaPostureBuf.length, 2);
        long start = got.get(got.size() - 2).SStartTime.getDate().getTime();
        // Two consecutive breaths start about 5000 ms apart.
        assertEquals(5000, last.SStartTime.getDate().getTime() - start, 200);
    }

    @Test
    public void noBreathFromAFlatSignalNorWithoutInit() {
        // A rate of 0 leaves only the slow drift, which yields no breaths.
        assertTrue(breathe(0, 30, new double[]{0, 1, 0}, 4).isEmpty());
        ProcessModule.ExitDataProcMdl(0);
        // After ExitDataProcMdl, sending returns -1 and receiving returns 1.
        assertEquals(-1, ProcessModule.SendBreathDataToDataProcMdl(0, new SmartBelt_Data(), new SmartBelt_TSBreathWaveData()));
        assertEquals(1, ProcessModule.RcvBreathStatsFrmDataProcMdl(0, new SmartBelt_TSBreathStats()));
    }

    @Test
    public void findsThePostureOfAGravityDirection() {
        // Each gravity direction is paired with the last posture value it must give; {0,-1,0} and
        // the weak {0,0.3,0.2} both give -1.
        double[][] g = {{0, 0, 1}, {0.95, 0.1, 0.2}, {-1, 0, 0}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}, {0, 0.3, 0.2}};
        int[] want = {1, 2, 3, 4, 5, -1, -1};
        for (int i = 0; i < g.length; i++) {
            int[] buf = breathe(15, 20, g[i], 4).get(0).eaPostureBuf;
            assertEquals("direction " + i, want[i], buf[buf.length - 1]);
        }
        // An acceleration range of 0 gives a posture of -1 from the first entry on.
        int[] noRange = breathe(15, 20, new double[]{0, 0, 1}, 0).get(0).eaPostureBuf;
        assertEquals(-1, noRange[0]);
    }

    @Test
    public void distanceAndCaloriesOfSteps() {
        double km = ProcessModule.CalculateDistance(10000, 170, 0.45);
        // 10000 steps × 170 × 0.45 / 100000 gives 7.65 km; calories are the distance times the
        // weight of 60 times the factor 1.036.
        assertEquals(7.65, km, 1e-9);
        assertEquals(7.65 * 60 * 1.036, ProcessModule.CalculateCalories(km, 60, 1.036), 1e-9);
        // 1000 × 170 × 0.5 / 100000 gives 0.85.
        assertEquals(0.85, ProcessModule.CalculateDistance(1000, 170, 0.5), 1e-9);
    }

    /** Minutes of movement (a 0.1 g swing every sample), then stillness. */
    private static int sleep(int moving, int still, SleepAnalyzerOut out) {
        ProcessModule.InitSleepAnalyzer(0);
        for (int i = 0; i < (moving + still) * 600; i++) {
            // While moving, X alternates between 0 and 0.1 on every sample; Z stays at 1
            // throughout.
            double wobble = i < moving * 600 ? 0.1 * (i % 2) : 0;
            ProcessModule.SendDataToSleepAnalyzer(0, wobble, 0, 1);
        }
        // At 600 samples a minute, the loop above fed exactly moving plus still minutes.
        return ProcessModule.RcvDataFrmSleepAnalyzer(0, 23, out);
    }

    @Test
    public void sleepDepthFollowsMovementAndStillness() {
        SleepAnalyzerOut out = new SleepAnalyzerOut();
        assertEquals(0, sleep(10, 50, out));
        // One graph value per minute: 10 moving plus 50 still gives 60.
        assertEquals(60, out.dSleepGraph.length);
        assertTrue(out.dSleepGraph[5] > 2);                 // moving: awake
        assertTrue(out.dSleepGraph[12] > 1.5);              // just still: not yet asleep
        assertTrue(out.dSleepGraph[18] <= 1.5);             // still for minutes: asleep
        assertTrue(out.dSleepGraph[40] <= 1.0);             // long still: deep
        int restless = out.iSleepQualityScore;

        assertEquals(0, sleep(0, 60, out));
        // A night with no movement scores higher than the restless one.
        assertTrue(out.iSleepQualityScore > restless);
        assertEquals(-1, ProcessModule.RcvDataFrmSleepAnalyzer(0, 23, out));   // read starts a new run
    }
}

package com.teltetec.aswear;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The devices' data processing, in plain Java, one state per instance id. Packets carry 10 samples
 * per channel at 10 Hz (100 ms apart, the last one at the packet time).
 * - Breaths from the fibre-sensor signal: smoothed, its slow baseline removed, then troughs and
 *   peaks found with a hysteresis of a quarter of the last 10 s swing. A breath runs from trough
 *   (inhale start) over the peak (exhale start) to the next trough.
 * - Posture from the accelerometer (g), its gravity direction in the device's frame: X to the
 *   wearer's left, Y to the head, Z out of the front. Y up = 5 up, Z up = 1 supine, Z down =
 *   4 prone, X up = 2 lying on the right side, X down = 3 on the left side, -1 unknown (no range
 *   yet, or not about 1 g, or head down).
 * - Sleep: movement per minute (mean change of the acceleration between samples) gives a depth
 *   curve from 0 (deep) to 3 (awake); stillness deepens it over 15 minutes, 1.5 and below is asleep.
 * - Steps are counted by the device itself; distance and calories come from steps, height and weight.
 */
public class ProcessModule {
    private static final int RATE = 10;                 // samples per second
    private static final double MOVE = 0.02;            // g per sample that counts as movement
    private static final int EPOCH = 60 * RATE;         // one sleep-curve point per minute

    public static class SmartBelt_TMdlInitInfo {
    }

    public static class SmartBelt_TSStepCounterParams {
    }

    public static class SmartBelt_TSBreathWaveData {
    }

    public static class SmartBelt_TSTime {
        private Date date = new Date(0);

        public void setDate(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }
    }

    public static class SmartBelt_Data {
        public SmartBelt_TSTime SPktTime = new SmartBelt_TSTime();
        public double[] daFbrSnsrData;
        public double[] daAccXData;
        public double[] daAccYData;
        public double[] daAccZData;
        public int iAccRange;
    }

    public static class SmartBelt_TSBreathStats {
        public SmartBelt_TSTime SStartTime = new SmartBelt_TSTime();
        public double dInstantFreq;         // breaths per minute
        public double dInspiratoryTime;     // s
        public double dExspiratoryTime;     // s
        public double dBrthTime;            // s
        public double dAvgBrthFreq;         // breaths per minute since init
        public int[] eaPostureBuf;          // one per sample of the breath
    }

    public static class SmartBelt_TSStepSectionStat {
        public int section;                 // 1..96, the 15-minute slot of the day
        public int walkSteps;
        public int runSteps;
    }

    public static class SmartBelt_TSStepDayStat {
        public int year, month, day;        // month 0-based
        public int walkSteps, runSteps, walkSeconds, runSeconds;
        public SmartBelt_TSStepSectionStat[] sections = new SmartBelt_TSStepSectionStat[96];
    }

    public static class SleepAnalyzerOut {
        public int iSleepQualityScore;
        public double[] dSleepGraph;
    }

    private static class Breath {
        long n = 0;                          // samples seen
        double lp, base;
        final double[] win = new double[10 * RATE];
        final int[] posture = new int[60 * RATE];
        final long[] time = new long[60 * RATE];
        double gx, gy, gz;
        int dir = -1;                        // -1 looking for a trough, +1 for a peak
        double ext;
        long extAt, trough = -1, peak = -1;
        int count = 0;
        double seconds = 0;
        final LinkedList<SmartBelt_TSBreathStats> out = new LinkedList<SmartBelt_TSBreathStats>();
    }

    private static class Sleep {
        double px, py, pz, move;
        int n = 0;
        final List<Double> epochs = new ArrayList<Double>();
    }

    private static final Map<Integer, Breath> breaths = new HashMap<Integer, Breath>();
    private static final Map<Integer, Sleep> sleeps = new HashMap<Integer, Sleep>();
    private static final Map<Integer, SmartBelt_TSStepCounterParams> stepParams = new HashMap<Integer, SmartBelt_TSStepCounterParams>();

    public static synchronized void InitDataProcMdl(int inst, SmartBelt_TMdlInitInfo info) {
        breaths.put(inst, new Breath());
    }

    public static synchronized void ExitDataProcMdl(int inst) {
        breaths.remove(inst);
    }

    /** The step counter runs in the device (totals come over its command pipe); kept per instance. */
    public static synchronized void InitStepCounter(int inst) {
        stepParams.put(inst, new SmartBelt_TSStepCounterParams());
    }

    public static synchronized void SetParamsToStepCounter(int inst, SmartBelt_TSStepCounterParams params) {
        stepParams.put(inst, params);
    }

    /** 0 when the packet was taken, -1 without an initialised instance or with short channels. */
    public static synchronized int SendBreathDataToDataProcMdl(int inst, SmartBelt_Data in, SmartBelt_TSBreathWaveData out) {
        Breath b = breaths.get(inst);
        double[] s = in.daFbrSnsrData;
        if (b == null || s == null || in.daAccXData == null || in.daAccYData == null || in.daAccZData == null
                || in.daAccXData.length < s.length || in.daAccYData.length < s.length || in.daAccZData.length < s.length)
            return -1;
        long t0 = in.SPktTime.getDate().getTime() - (s.length - 1) * 1000L / RATE;
        for (int i = 0; i < s.length; i++) {
            int slot = (int) (b.n % b.posture.length);
            b.time[slot] = t0 + i * 1000L / RATE;
            b.posture[slot] = posture(b, in.daAccXData[i], in.daAccYData[i], in.daAccZData[i], in.iAccRange);
            breathSample(b, s[i]);
            b.n++;
        }
        return 0;
    }

    /** 0 and the oldest breath not yet fetched, or 1 when there is none. */
    public static synchronized int RcvBreathStatsFrmDataProcMdl(int inst, SmartBelt_TSBreathStats out) {
        Breath b = breaths.get(inst);
        if (b == null || b.out.isEmpty())
            return 1;
        SmartBelt_TSBreathStats r = b.out.removeFirst();
        out.SStartTime.setDate(r.SStartTime.getDate());
        out.dInstantFreq = r.dInstantFreq;
        out.dInspiratoryTime = r.dInspiratoryTime;
        out.dExspiratoryTime = r.dExspiratoryTime;
        out.dBrthTime = r.dBrthTime;
        out.dAvgBrthFreq = r.dAvgBrthFreq;
        out.eaPostureBuf = r.eaPostureBuf;
        return 0;
    }

    private static int posture(Breath b, double ax, double ay, double az, int range) {
        if (b.n == 0) {
            b.gx = ax;
            b.gy = ay;
            b.gz = az;
        } else {
            b.gx += 0.3 * (ax - b.gx);
            b.gy += 0.3 * (ay - b.gy);
            b.gz += 0.3 * (az - b.gz);
        }
        double g = Math.sqrt(b.gx * b.gx + b.gy * b.gy + b.gz * b.gz);
        if (range <= 0 || g < 0.6 || g > 1.4)
            return -1;
        double x = Math.abs(b.gx), y = Math.abs(b.gy), z = Math.abs(b.gz);
        if (y >= x && y >= z)
            return b.gy > 0 ? 5 : -1;
        if (z >= x)
            return b.gz > 0 ? 1 : 4;
        return b.gx > 0 ? 2 : 3;
    }

    private static void breathSample(Breath b, double v) {
        if (b.n == 0) {
            b.lp = v;
            b.base = v;
        }
        b.lp += 0.5 * (v - b.lp);
        b.base += (b.lp - b.base) / (10.0 * RATE);
        double d = b.lp - b.base;
        b.win[(int) (b.n % b.win.length)] = d;
        double lo = d, hi = d;
        for (int i = 0; i < Math.min(b.n + 1, b.win.length); i++) {
            lo = Math.min(lo, b.win[i]);
            hi = Math.max(hi, b.win[i]);
        }
        double h = Math.max(0.25 * (hi - lo), 0.001 * Math.abs(b.base) + 1);
        if (b.n == 0 || (b.dir < 0 ? d < b.ext : d > b.ext)) {
            b.ext = d;
            b.extAt = b.n;
        } else if (b.dir < 0 && d > b.ext + h) {
            if (b.peak > b.trough && b.trough >= 0 && b.extAt - b.trough < b.posture.length)
                breath(b, b.trough, b.peak, b.extAt);
            b.trough = b.extAt > 0 ? b.extAt : -1;      // the first sample is no true trough
            b.dir = 1;
            b.ext = d;
            b.extAt = b.n;
        } else if (b.dir > 0 && d < b.ext - h) {
            b.peak = b.extAt;
            b.dir = -1;
            b.ext = d;
            b.extAt = b.n;
        }
    }

    private static void breath(Breath b, long start, long peak, long end) {
        SmartBelt_TSBreathStats r = new SmartBelt_TSBreathStats();
        r.dBrthTime = (end - start) / (double) RATE;
        r.dInspiratoryTime = (peak - start) / (double) RATE;
        r.dExspiratoryTime = (end - peak) / (double) RATE;
        r.dInstantFreq = 60 / r.dBrthTime;
        b.count++;
        b.seconds += r.dBrthTime;
        r.dAvgBrthFreq = 60 * b.count / b.seconds;
        r.SStartTime.setDate(new Date(b.time[(int) (start % b.time.length)]));
        r.eaPostureBuf = new int[(int) (end - start)];
        for (long i = start; i < end; i++)
            r.eaPostureBuf[(int) (i - start)] = b.posture[(int) (i % b.posture.length)];
        b.out.add(r);
    }

    public static synchronized void InitSleepAnalyzer(int inst) {
        sleeps.put(inst, new Sleep());
    }

    public static synchronized void SendDataToSleepAnalyzer(int inst, double ax, double ay, double az) {
        Sleep s = sleeps.get(inst);
        if (s == null)
            return;
        if (s.n > 0 || !s.epochs.isEmpty())
            s.move += Math.sqrt((ax - s.px) * (ax - s.px) + (ay - s.py) * (ay - s.py) + (az - s.pz) * (az - s.pz));
        s.px = ax;
        s.py = ay;
        s.pz = az;
        if (++s.n == EPOCH) {
            s.epochs.add(s.move / EPOCH);
            s.move = 0;
            s.n = 0;
        }
    }

    /**
     * The run since the analyzer was started or last read: one depth point per minute (a last part
     * of 10 s or more counts) and a score of 0..100 from the share asleep, the share of deep sleep
     * in it and the sleep length against 7 hours. 0 on success, -1 with less than 10 s of data.
     * Reading starts a new run. startHour is taken for the interface; the result rests on movement.
     */
    public static synchronized int RcvDataFrmSleepAnalyzer(int inst, int startHour, SleepAnalyzerOut out) {
        Sleep s = sleeps.get(inst);
        if (s == null)
            return -1;
        List<Double> m = new ArrayList<Double>(s.epochs);
        if (s.n >= 10 * RATE)
            m.add(s.move / s.n);
        sleeps.put(inst, new Sleep());
        if (m.isEmpty())
            return -1;
        double[] raw = new double[m.size()];
        int still = 0;
        for (int i = 0; i < raw.length; i++) {
            double mv = m.get(i);
            if (mv > MOVE) {
                still = 0;
                raw[i] = 2 + Math.min(1, mv / (5 * MOVE));
            } else {
                still++;
                raw[i] = 2 - 1.5 * Math.min(1, still / 15.0);
            }
        }
        out.dSleepGraph = new double[raw.length];
        int asleep = 0, deep = 0;
        for (int i = 0; i < raw.length; i++) {
            int a = Math.max(0, i - 1), z = Math.min(raw.length - 1, i + 1);
            double sum = 0;
            for (int j = a; j <= z; j++)
                sum += raw[j];
            out.dSleepGraph[i] = sum / (z - a + 1);
            if (out.dSleepGraph[i] <= 1.5)
                asleep++;
            if (out.dSleepGraph[i] <= 1.0)
                deep++;
        }
        double score = 60.0 * asleep / raw.length + (asleep > 0 ? 25.0 * deep / asleep : 0) + 15 * Math.min(1, asleep / 420.0);
        out.iSleepQualityScore = (int) Math.round(score);
        return 0;
    }

    /** Kilometres: steps times the stride, the height (cm) times the factor (0.45 walking, 0.5 running). */
    public static double CalculateDistance(long steps, long heightCm, double factor) {
        return steps * heightCm * factor / 100000.0;
    }

    /** Kilocalories: kilometres times kilograms times the factor (1.036). */
    public static double CalculateCalories(double distanceKm, long weightKg, double factor) {
        return distanceKm * weightKg * factor;
    }
}

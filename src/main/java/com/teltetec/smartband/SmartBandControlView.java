/*
 * Drives the smart band dashboard panel, which shows step totals, breath rate, a mood verdict and
 * a waist trend. BLE processing callbacks deliver step, breath and band sensor data. A timer ticks
 * every 4 s and turns the accumulated counts into a mood or waist result every 150 ticks.
 * Timer-thread and callback results reach the views only through the handler's message codes.
 * restoreDefaultStatu sets up each day's state, keyed by today's midnight in calendar; it runs at
 * construction, on a GATT disconnect broadcast and at day rollover. onDestroy must be called to
 * stop the timer, save the day's mood result and unregister the receiver.
 */
package com.teltetec.smartband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.view.PullToRefreshLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SmartBand主要控制逻辑实现类
 */
public class SmartBandControlView extends SmartBandBLE.ProcessCallback implements View.OnClickListener {
    /**
     * Preference key; processRequest and processStepStat prefix it with the user ID, so each user
     * keeps their own step-sync cursor (a midnight timestamp).
     */
    private static final String KEY_SYNC_DEV_STEP_TIME = "band_sync_dev_step_time";// 上次同步步数数据时间
    /**
     * Holds the time of the last successful server sync; initViews shows the not-refreshed text
     * when the stored value is -1 or less.
     */
    private static final String KEY_BAND_SYNC_SERVER_TIME = "BandSyncServerTime";// 上次同步服务器数据时间
    private static final String TAG = SmartBandControlView.class.getSimpleName();
    /**
     * Intent extra key under which onClick passes baseRate (a long) to the mood screen.
     */
    public static final String KEY_BREATH_RATE_BASE_VALUE = "base_value";

    /**
     * Fallback breath base rate; it is used until getBreathRateBaseValue loads a stored value or a
     * 10-minute window yields a non-zero rate.
     */
    public static final int DEFALUT_RATE_BASE_VALUE = 20;
    /**
     * Message codes handled by handler; the timer task and the BLE callbacks post these instead of
     * touching views from their own threads.
     */
    private static final int UPDATE_BREATH_TEXT = 0;// 修改呼吸频率文本
    private static final int UPDATE_MOOD_TEXT = 1;// 修改心情文本
    private static final int SHOW_REST_DIALOG = 2;// 弹出休息提示窗
    private static final int NEW_DAY = 3;// 跨天逻辑
    private static final int UPDATE_WAIST_TEXT = 4;// 修改腰围变化文本

    public SmartBandMain parent;
    private Context context;
    private View rootView;
    private TextView tvDate;
    private TextView tvLastUpdate;
    private TextView tvBreathRate;
    private TextView tvMoodStatu;
    private TextView tvWaistStatu;
    private TextView tvSteps;
    private String[] moodStatus;// 心情状态
    /**
     * Every daily database query and saved record uses this midnight as its day key; the timer
     * compares it with the clock to detect a new day.
     */
    private Calendar calendar;// 当天0点的时间
    private DisconnectReceiver receiver;
    private Timer timer;
    private TimerTask timerTask;

    // 心情
    private int moodFourSecondCount = 0;
    /**
     * Incremented on every breath callback; the timer subtracts oldBreathCount from it to get the
     * number of breath stats in the latest 10-minute window.
     */
    private int breathCount = 0;
    private int oldBreathCount = 0;
    /**
     * Mood reference rate; changeMoodState measures each window's rate as a fraction above or
     * below this value.
     */
    private long baseRate = DEFALUT_RATE_BASE_VALUE;
    private int breathRate = 0;
    /**
     * True once today has a base rate, whether loaded or computed. Until then a finished window
     * sets the base instead of classifying mood, and handleWaist saves nothing.
     */
    private boolean rateBaseUpdated = false;
    private int moodStatu;// 心情状态
    private long moodStartTime = 0;// 心情开始时间戳，毫秒
    private boolean firstBreath = true;// 判断第一次到呼吸数据
    /**
     * Reset to 0 by each breath callback and incremented by each timer tick; at 15 ticks (60 s)
     * with no breath data, the displayed rate goes back to N.
     */
    private int breathNormalCount = 0;// 距上次呼吸数据的计时次数，每4秒加一
    public boolean moodRunning = false;// 心情在跑

    // 腰围
    private int waistFourSecondCount = 0;
    /**
     * 1-based index of today's last saved waist variation; it is loaded from the database so that
     * numbering continues after a reset.
     */
    private int curVarIndex = 0;// 此次变化的序号
    /**
     * Y value of today's first waist record; each later average is compared with it to choose the
     * fatter or thinner text.
     */
    private double firstY;
    /**
     * The base sums take every sample in the 10-minute window; the end sums are cleared at tick
     * 120, so they cover only the last 30 ticks (2 minutes).
     */
    private double baseValueSum = 0;
    private int baseValueCount = 0;
    private double endValueSum = 0;
    private int endValueCount = 0;

    private boolean waistRunning = false;// 腰围在跑
    private boolean firstWaist = true;// 判断第一次到腰围数据
    private long waistStartTime = 0;// 腰围变化开始时间戳，毫秒
    /**
     * Window length in minutes; the timer divides the window's breath count by it to get a
     * per-minute rate.
     */
    private static final int minuteConut = 10;

    // 运动
    public String textDuration = "0h0m0s";
    public String textTotalSteps = "0";
    public String textTotalDist = "0";
    public String textTotalCalorie = "0";
    /**
     * Set when stats for today arrive; processRequest does nothing within 5 s of it.
     */
    private long tvReadedStep = 0;// 上一次刷新步数界面的时间
    /**
     * 96 sections per day, so each section spans 15 minutes (1440 / 96); processStepStat keeps
     * only sections numbered 1 to 96.
     */
    private static final int DIV = 96;// 一天划分多少段
    /**
     * Progress text set by processRequest while a step sync runs; processStepStat clears it when
     * stats arrive.
     */
    public String textHint;

    // 震动相关
    private final Vibrator vibrator;
    /**
     * Vibrator pattern of alternating off/on durations in ms: wait 100, vibrate 400, wait 100,
     * vibrate 400.
     */
    private final long[] vibrateMode = {100, 400, 100, 400};

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * timer-thread posts run there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_BREATH_TEXT:
                    // A null obj comes from a reset (restoreDefaultStatu, or 60 s without breath
                    // data) and shows N.
                    tvBreathRate.setText(msg.obj == null ? "N" : (String) msg.obj);
                    break;
                case UPDATE_MOOD_TEXT:
                    // moodStatu is 0 to 4, as set by changeMoodState, and indexes the mood_status
                    // string array.
                    tvMoodStatu.setText(moodStatus[moodStatu]);
                    break;
                case SHOW_REST_DIALOG:
                    vibrator.vibrate(vibrateMode, -1);// 按vibrateMode震动一次，不重复
                    context.startActivity(new Intent(context, RestNoticeActivity.class));
                    break;
                case NEW_DAY:
                    // Saves the finished day's result before restoreDefaultStatu moves calendar to
                    // the new midnight; in the reverse order the result would be filed under the
                    // new day.
                    saveBreathResult(false);
                    restoreDefaultStatu();
                    break;
                case UPDATE_WAIST_TEXT:
                    // obj carries a string resource ID (become_fat or become_thin); null falls
                    // back to the not-enough-time text.
                    tvWaistStatu.setText(msg.obj == null ? R.string.test_time_is_not_enough : ((Integer) msg.obj).intValue());
                    break;
            }
        }
    };

    /**
     * Registered in the constructor and unregistered in onDestroy, which must therefore run
     * exactly once per instance.
     */
    private void initReceiver() {
        receiver = new DisconnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmartBandBLE.ACTION_GATT_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Truncates the current time to local midnight; the same calendar object is reused, so
     * timer-thread reads see its latest value.
     */
    private void initCalendar() {
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public void onResume() {
    }

    /**
     * initCalendar must run first, because the waist-index query, the base-rate lookup and the
     * date text all use the new midnight.
     */
    private void restoreDefaultStatu() {
        initCalendar();

        // 心情相关
        moodFourSecondCount = 0;
        breathCount = 0;
        oldBreathCount = 0;
        breathRate = 0;
        rateBaseUpdated = false;
        firstBreath = true;
        moodStartTime = 0;
        breathNormalCount = 0;
        moodRunning = false;

        // 腰围相关
        waistFourSecondCount = 0;
        baseValueSum = 0;
        baseValueCount = 0;
        endValueSum = 0;
        endValueCount = 0;
        waistRunning = false;
        firstWaist = true;
        waistStartTime = 0;

        // 腰围右下角数字初始值
        curVarIndex = SmartBandDatabase.getWaistLastIndex(AVP.userInfo.UserID, calendar.getTimeInMillis());
        // The first returned variation becomes firstY, so comparisons resume against the day's
        // earliest record; with no records today firstY is 0.
        List<Double> waistVariations = SmartBandDatabase.getWaistVariations(AVP.userInfo.UserID, calendar.getTimeInMillis(), 1, 2);
        firstY = waistVariations.size() == 0 ? 0 : waistVariations.get(0);

        // 日期
        tvDate.setText(formatDate("yyyy年MM月dd日", calendar.getTime()));// 带年份

        // 心情
        tvMoodStatu.setText(R.string.test_time_is_not_enough);

        // 腰围
        tvWaistStatu.setText(R.string.test_time_is_not_enough);

        // 呼吸频率初始化为N
        tvBreathRate.setText("N");
        // Runs after rateBaseUpdated is cleared, so the flag ends up true only if a base rate is
        // stored for today.
        getBreathRateBaseValue();

        // Posted with no obj, so the handler renders N as well.
        handler.sendEmptyMessage(UPDATE_BREATH_TEXT);
    }

    /**
     * The string array and the vibrator are fetched before initViews, because initViews resets
     * state and the handler uses both. The timer starts last, after calendar and the views exist.
     */
    public SmartBandControlView(SmartBandMain parent, Context context) {
        super();
        this.parent = parent;
        this.context = context;
        moodStatus = context.getResources().getStringArray(R.array.mood_status);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        initViews();
        initReceiver();
        startTimer();
    }

    private void initViews() {
        // Inflated without a parent; the owner attaches the panel through getRootView.
        rootView = View.inflate(context, R.layout.smartband_control_panel, null);
        rootView.findViewById(R.id.sidebar).setOnClickListener(this);

        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvLastUpdate = (TextView) rootView.findViewById(R.id.tv_last_update);
        tvBreathRate = (TextView) rootView.findViewById(R.id.tv_breath_rate);
        tvMoodStatu = (TextView) rootView.findViewById(R.id.tv_mood_statu);
        tvWaistStatu = (TextView) rootView.findViewById(R.id.tv_waist_statu);
        tvSteps = (TextView) rootView.findViewById(R.id.tv_steps);
        final PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_refresh_scrollview);

        rootView.findViewById(R.id.item_mood).setOnClickListener(this);
        rootView.findViewById(R.id.item_step).setOnClickListener(this);
        rootView.findViewById(R.id.item_breath_rate).setOnClickListener(this);
        rootView.findViewById(R.id.item_waist).setOnClickListener(this);
        // 设置下拉刷新监听器
        pullToRefreshLayout.setOnRefreshListener(refreshListener);

        // 初始化最后一次更新时间
        long millis = PreferencesUtils.getLong(context, KEY_BAND_SYNC_SERVER_TIME);
        if (millis <= -1) {
            tvLastUpdate.setText(context.getString(R.string.last_refresh) + context.getString(R.string.not_refreshed));
        } else {
            tvLastUpdate.setText(context.getString(R.string.last_refresh) + formatDate("yyyy-MM-dd HH:mm", new Date(millis)));
        }

        restoreDefaultStatu();
    }

    /**
     * Called by the BLE layer to request step data. Each call asks for one day, starting from the
     * stored sync cursor.
     */
    @Override
    public void processRequest() {
        // 定时读取步数数据
        Calendar c = Calendar.getInstance();
        // Throttle: skips the request within 5 s after today's stats were last received.
        if (c.getTimeInMillis() - tvReadedStep < 5000) {
            return;
        }

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long millis = PreferencesUtils.getLong(context, AVP.userInfo.UserID + KEY_SYNC_DEV_STEP_TIME, 0);
        // 259200000 ms is 3 days. With no cursor, or a cursor older than that, sync starts at
        // midnight three days ago; for example, a cursor 5 days old is replaced by today minus 3.
        if (millis <= 0 || c.getTimeInMillis() - millis > 259200000) {
            c.add(Calendar.DATE, -3);
            millis = c.getTimeInMillis();
        }
        // Otherwise c becomes the stored cursor day, which readStepData receives as the start
        // date.
        c.setTimeInMillis(millis);
        textHint = "正在同步..." + new SimpleDateFormat("yyyy/MM/dd").format(millis);
        parent.ble.readStepData(c);
    }

    @Override
    public void processStepStat(ProcessModule.SmartBelt_TSStepDayStat stat) {
        // Walk and run are converted separately, with factors 0.45 and 0.50 for CalculateDistance,
        // and their totals are summed.
        long lTotalSec = stat.walkSeconds + stat.runSeconds;
        long lTotalSteps = stat.walkSteps + stat.runSteps;
        double dWalkDist = ProcessModule.CalculateDistance(stat.walkSteps, AVP.userInfo.High, 0.45);
        double dRunDist = ProcessModule.CalculateDistance(stat.runSteps, AVP.userInfo.High, 0.50);
        double dWalkCalories = ProcessModule.CalculateCalories(dWalkDist, AVP.userInfo.Weight, 1.036);
        double dRunCalories = ProcessModule.CalculateCalories(dRunDist, AVP.userInfo.Weight, 1.036);

        Calendar c0 = Calendar.getInstance();
        c0.set(Calendar.HOUR_OF_DAY, 0);
        c0.set(Calendar.MINUTE, 0);
        c0.set(Calendar.SECOND, 0);
        c0.set(Calendar.MILLISECOND, 0);
        Calendar c = new GregorianCalendar(stat.year, stat.month, stat.day);
        LogUtil.d(TAG, "----Receive Step Data : " + new SimpleDateFormat("yyyy/MM/dd").format(c.getTimeInMillis()));
        // For a past day, the cursor advances to the following day so the next request fetches it.
        // For today, the cursor stays on today and the display fields are refreshed.
        if (c.getTimeInMillis() < c0.getTimeInMillis()) {
            c.add(Calendar.DATE, 1);
        } else {
            c = c0;

            tvReadedStep = System.currentTimeMillis();
            // Splits the seconds into h/m/s; for example, 3725 s gives "1h2m5s".
            textDuration = String.format("%dh%dm%ds", lTotalSec / (60 * 60), (lTotalSec % (60 * 60)) / 60, lTotalSec % 60);
            textTotalSteps = String.valueOf(lTotalSteps);
            // "0.##" keeps at most two decimals; 1.456 gives "1.46" and 2.0 gives "2".
            textTotalDist = new DecimalFormat("0.##").format(dWalkDist + dRunDist);
            textTotalCalorie = new DecimalFormat("0.##").format(dWalkCalories + dRunCalories);

            // 运动界面主页步数刷新
            tvSteps.setText(textTotalSteps);
        }

        // The cursor is stored before the zero-step check, so days without steps still advance the
        // sync.
        PreferencesUtils.putLong(context, AVP.userInfo.UserID + KEY_SYNC_DEV_STEP_TIME, c.getTimeInMillis());
        textHint = "";

        // Days with no steps update the cursor but write no database record.
        if (stat.walkSteps + stat.runSteps <= 0) {
            return;
        }

        // 把步数统计信息存到本地数据库
        SmartBandDatabase.Stepping data = new SmartBandDatabase.Stepping();
        data.UserID = AVP.userInfo.UserID;
        data.DeviceID = parent.ble.DeviceID;
        data.VV = parent.ble.DeviceVV;
        data.StartTime = new GregorianCalendar(stat.year, stat.month, stat.day).getTimeInMillis();
        data.TotalTime = stat.walkSeconds + stat.runSeconds;
        data.TotalDistance = dWalkDist + dRunDist;
        // Seconds per unit of distance.
        data.AveRate = data.TotalTime / data.TotalDistance;
        data.WalkSteps = stat.walkSteps;
        data.WalkTime = stat.walkSeconds;
        data.WalkDistance = dWalkDist;
        data.WalkCalorie = dWalkCalories;
        data.RunningSteps = stat.runSteps;
        data.RunningTime = stat.runSeconds;
        data.RunningDistance = dRunDist;
        data.RunningCalorie = dRunCalories;

        for (ProcessModule.SmartBelt_TSStepSectionStat sec : stat.sections) {
            // Keeps sections that have steps, fall in the 1 to 96 range and belong to a user with
            // a non-zero height. Each section's calorie value is computed in the same way as the
            // daily totals.
            if (sec != null && sec.walkSteps + sec.runSteps != 0 && AVP.userInfo.High != 0 && sec.section >= 1 && sec.section <= DIV) {
                SmartBandDatabase.StepSection section = new SmartBandDatabase.StepSection();
                section.SectionNumber = sec.section;
                section.Calorie = ProcessModule.CalculateCalories(ProcessModule.CalculateDistance(sec.walkSteps, AVP.userInfo.High, 0.45), AVP.userInfo.Weight, 1.036);
                section.Calorie += ProcessModule.CalculateCalories(ProcessModule.CalculateDistance(sec.runSteps, AVP.userInfo.High, 0.50), AVP.userInfo.Weight, 1.036);
                data.Sections.add(section);
            }
        }

        SmartBandDatabase.put(data);
    }

    /**
     * The first breath stat of the day, or the first after a reset, starts the mood timing.
     */
    @Override
    public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat) {
        if (firstBreath) {
            firstBreath = false;
            moodRunning = true;
            moodStartTime = System.currentTimeMillis();
            LogUtil.d(TAG, "&*开始心情判断");
        }

        breathCount++;
        // Only the display is filtered to 0–60; breathCount above counts every stat, in or out of
        // range.
        if (stat.dInstantFreq > 0 && stat.dInstantFreq < 60) {// 呼吸值摒弃不合理的数据
            Message msg = Message.obtain();
            msg.obj = new DecimalFormat("#0").format(stat.dInstantFreq);
            msg.what = UPDATE_BREATH_TEXT;
            handler.sendMessage(msg);
        }

        // Clears the silence counter, so the 60-second reset to N starts over.
        breathNormalCount = 0;
        LogUtil.d(TAG, "&*breathCount--" + breathCount);
    }

    /**
     * The first sensor packet starts the waist timing; all later packets only add to the running
     * sums.
     */
    @Override
    public void processBandData(BandDataNode data) {
        if (firstWaist) {
            firstWaist = false;
            waistRunning = true;
            waistStartTime = System.currentTimeMillis();
            LogUtil.d(TAG, "&*开始腰围判断");
        }

        // Each sample goes into both the whole-window sums and the last-2-minutes sums.
        for (double v : data.getSensorData()) {
            baseValueSum += v;
            endValueSum += v;
            baseValueCount++;
            endValueCount++;
        }

        LogUtil.d(TAG, "&*sensorData: " + data.getSensorData()[0]);
    }

    /** 获取当天的基准频率 */
    private void getBreathRateBaseValue() {
        long baseTime = calendar.getTimeInMillis();
        long baseValue = SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, baseTime, baseTime + DateUtils.DAY_IN_MILLIS);
        if (baseValue == -1) {// 当天没有
            baseValue = SmartBandDatabase.getBreathRateBaseValue(AVP.userInfo.UserID, 0, baseTime + DateUtils.DAY_IN_MILLIS);// 获取最新一天的
            if (baseValue != -1) {
                baseRate = baseValue;
                LogUtil.d(TAG, "--获取到以前保存的基准频率 : " + baseValue);
            }
        } else {
            baseRate = baseValue;
            rateBaseUpdated = true;
            LogUtil.d(TAG, "--获取到今天保存的基准频率 : " + baseValue);
        }
    }

    /**
     * The null checks make a second call a no-op while a timer is running; stopTimer clears both
     * fields.
     */
    private void startTimer() {
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    // 跨天了
                    if ((System.currentTimeMillis() - calendar.getTimeInMillis()) >= DateUtils.DAY_IN_MILLIS) {
                        handler.sendEmptyMessage(NEW_DAY);
                    }

                    breathNormalCount++;
                    // 15 ticks of 4 s is 60 s without breath data.
                    if (breathNormalCount >= 15) {// 连续15次计时（60秒）没有呼吸数据，呼吸频率显示复位
                        handler.sendEmptyMessage(UPDATE_BREATH_TEXT);
                    }

                    if (moodRunning) {
                        moodFourSecondCount++;
                        // 150 ticks of 4 s is 600 s, one 10-minute mood window.
                        if (moodFourSecondCount == 150) {// 心情计时10分钟
                            moodFourSecondCount = 0;
                            // 10分钟的频率值，细分的分钟数据
                            breathRate = (breathCount - oldBreathCount) / minuteConut;
                            oldBreathCount = breathCount;

                            // Before a base exists, a zero rate is discarded, and the next window
                            // tries again with the old base still in place.
                            if (rateBaseUpdated) {
                                changeMoodState();
                            } else {// 第一次计算频率基准值
                                if (breathRate != 0) {
                                    baseRate = breathRate;
                                    saveBreathRateBaseValue();
                                    rateBaseUpdated = true;
                                }
                            }
                            // 重置开始时间戳为10分钟后
                            moodStartTime = System.currentTimeMillis();
                        }
                    }

                    if (waistRunning) {
                        waistFourSecondCount++;
                        // Tick 120 is 480 s, so the end averages cover only the window's final 120
                        // s.
                        if (waistFourSecondCount == 120) {
                            endValueSum = 0;
                            endValueCount = 0;
                        }
                        if (waistFourSecondCount == 150) {// 腰围计时10分钟
                            waistFourSecondCount = 0;

                            // x0 averages the whole window and y0 the final 2 minutes; for
                            // example, x0 = 100 and y0 = 103 give a variation of 0.03.
                            double x0 = baseValueSum / baseValueCount;// 上一次的基本值
                            double y0 = endValueSum / endValueCount;// 这一次的变化结果值
                            endValueSum = 0;
                            endValueCount = 0;
                            baseValueSum = 0;
                            baseValueCount = 0;

                            handleWaist(y0 / x0 - 1);// 变化率=结果/基准-1
                            // 重置开始时间戳为10分钟后
                            waistStartTime = System.currentTimeMillis();
                        }
                    }
                }
            };
            timer.schedule(timerTask, 0, 4000);
        }
    }

    /**
     * Cancels the timer and its task and clears both fields, so startTimer could build a new pair.
     */
    private void stopTimer() {
        if (timer != null && timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * 修改心情状态
     */
    private void changeMoodState() {
        // Relative deviation from the base; for example, base 20 and rate 25 give p = 0.25, which
        // is status 3.
        float p = (breathRate - baseRate) * 1.0f / baseRate;

        if (p < -0.30) {// 平静，低于-30%
            moodStatu = 0;
        } else if (p >= -0.30 && p < -0.10) {// 轻松一点，-30% ~
            // -10%
            moodStatu = 1;
        } else if (p >= -0.10 && p <= 0.10) {// 心平气和，-10%
            // ~ +10%
            moodStatu = 2;
        } else if (p > 0.10 && p <= 0.30) {// 小范紧张，+10% ~
            // +30%
            moodStatu = 3;
        } else {// 郑重其是，高于+30%
            // Above +30%. Statuses 3 and 4 trigger the rest prompt below; the lower statuses
            // broadcast a dismiss to any open prompt.
            moodStatu = 4;
        }

        // 数据库保存
        saveMoodSection();

        // 界面修改
        handler.sendEmptyMessage(UPDATE_MOOD_TEXT);

        // 如果是小范紧张或郑重其是，弹出休息提示窗
        if (moodStatu == 3 || moodStatu == 4) {
            // 打开
            handler.sendEmptyMessage(SHOW_REST_DIALOG);
        } else {
            // 关闭
            context.sendBroadcast(new Intent(RestNoticeActivity.ACTION_DISSMISS_REST_NOTICE));
        }
    }

    /** 修改腰围状态 */
    private void handleWaist(double ti) {
        // Once curVarIndex exceeds 3, the index range narrows to recent records; otherwise it
        // starts at 1.
        List<Double> waistVariations = SmartBandDatabase.getWaistVariations(AVP.userInfo.UserID, calendar.getTimeInMillis(),
                curVarIndex > 3 ? curVarIndex - 2 : 1, curVarIndex + 1);

        // Averages ti with up to three stored variations. The loop leaves i at count + 1. For
        // example, ti = 0.02 with stored values 0.01 and 0.03 gives i = 3 and y = 0.06 / 3 = 0.02.
        double sum = ti;
        int i;
        // 计算平均Ti
        for (i = 1; i <= waistVariations.size() && i < 4; i++) {
            sum += waistVariations.get(i - 1);
        }
        double y = sum / i;

        // Waist records are written only after the breath base rate exists for today.
        if (rateBaseUpdated) {
            curVarIndex++;
            // The day's first record only sets the reference; a fatter or thinner verdict needs a
            // second one.
            if (curVarIndex == 1) {
                // 第一次保存T值
                firstY = y;
            } else {
                Message msg = Message.obtain();
                if (y - firstY > 0) {
                    msg.obj = R.string.become_fat;
                } else {
                    msg.obj = R.string.become_thin;
                }
                msg.what = UPDATE_WAIST_TEXT;
                handler.sendMessage(msg);
            }

            SmartBandDatabase.WaistSection data = new SmartBandDatabase.WaistSection();
            data.UserID = AVP.userInfo.UserID;
            data.DeviceID = parent.ble.DeviceID;
            data.VV = parent.ble.DeviceVV;
            data.StartTime = waistStartTime;
            data.GetDate = calendar.getTimeInMillis();// 当天0点的时间戳
            // End time is fixed at 10 minutes after the window's start.
            data.EndTime = waistStartTime + 10 * 60 * 1000;
            data.VariationIndex = curVarIndex;
            data.Variation = ti;
            data.Y = y;
            SmartBandDatabase.put(data);
        }
    }

    /** 本地保存当前心情状态，详细数据 */
    private void saveMoodSection() {
        // Each record spans the 10 minutes from moodStartTime.
        SmartBandDatabase.MoodSection data = new SmartBandDatabase.MoodSection();
        data.UserID = AVP.userInfo.UserID;
        data.DeviceID = parent.ble.DeviceID;
        data.VV = parent.ble.DeviceVV;
        data.StartTime = moodStartTime;
        data.GetDate = calendar.getTimeInMillis();// 当天0点的时间戳
        data.EndTime = moodStartTime + 10 * 60 * 1000;
        // The index is today's total mood time divided by 10, plus one; for example, a total of 30
        // gives index 4.
        data.RateIndex = SmartBandDatabase.getMoodTotalTime(AVP.userInfo.UserID, calendar.getTimeInMillis(),
                calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS)
                / 10 + 1;
        // Rates above 60 are capped at 60.
        data.RateValue = breathRate > 60 ? 60 : breathRate;
        // Stored as 1 to 5, one higher than the 0-to-4 index used for the text array.
        data.MoodStatus = moodStatu + 1;
        SmartBandDatabase.put(data);
    }

    /** 本地保存当天的心情分析结果 */
    public void saveBreathResult(boolean hasFinishedTrain) {
        // Nothing is saved until the BLE layer has both a device ID and a DeviceVV.
        if (TextUtils.isEmpty(parent.ble.DeviceID) || TextUtils.isEmpty(parent.ble.DeviceVV)) {
            return;
        }
        SmartBandDatabase.MoodAnalysResult data = new SmartBandDatabase.MoodAnalysResult();
        data.UserID = AVP.userInfo.UserID;
        data.DeviceID = parent.ble.DeviceID;
        data.VV = parent.ble.DeviceVV;
        data.StartTime = calendar.getTimeInMillis();// 当天0点的时间戳
        data.TotalTime = SmartBandDatabase.getMoodTotalTime(AVP.userInfo.UserID, calendar.getTimeInMillis(),
                calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        data.HappyMoodTime = SmartBandDatabase.getHappyMoodTime(AVP.userInfo.UserID, calendar.getTimeInMillis(),
                calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        // 查询数据库中当天已有的训练次数
        long trainTimes = SmartBandDatabase.getTrainTimes(AVP.userInfo.UserID, calendar.getTimeInMillis(),
                calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        // hasFinishedTrain adds the training that just ended to the count already stored for
        // today.
        data.TrainTimes = trainTimes + (hasFinishedTrain ? 1 : 0);
        // 没有数据时不存入数据库
        if (data.TotalTime != 0 || data.TrainTimes != 0 || data.HappyMoodTime != 0) {
            SmartBandDatabase.put(data);
        }
    }

    /** 本地保存当天的基准呼吸频率 */
    private void saveBreathRateBaseValue() {
        // Stored under today's midnight, which lets getBreathRateBaseValue find it after a restart
        // on the same day.
        SmartBandDatabase.BreathRateBaseValue data = new SmartBandDatabase.BreathRateBaseValue();
        data.UserID = AVP.userInfo.UserID;
        data.DeviceID = parent.ble.DeviceID;
        data.VV = parent.ble.DeviceVV;
        data.BreathRateDate = calendar.getTimeInMillis();// 当天0点的时间戳
        data.BaseValue = baseRate;
        SmartBandDatabase.put(data);
    }

    /**
     * The timer stops before the save, so no tick changes state during it. Unregistering here
     * means a second call would find the receiver already gone.
     */
    public void onDestroy() {
        stopTimer();

        saveBreathResult(false);
        context.unregisterReceiver(receiver);
        LogUtil.d(TAG, "--onDestroy--");
    }

    /**
     * Builds a SimpleDateFormat per call with the default locale and time zone.
     */
    private String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * A GATT disconnect resets all counters, so mood and waist windows never span two connections.
     */
    private class DisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmartBandBLE.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                restoreDefaultStatu();
            }
        }
    }

    /**
     * item_mood saves today's result first, so the mood screen can read the latest totals;
     * baseRate travels as a long extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sidebar:
                MainActivity.showSlidBar(true);
                break;
            case R.id.item_mood:
                // 本地先保存下当前用户心情状态，详细数据
                saveBreathResult(false);

                Intent intent = new Intent(context, SmartBandMoodActivity.class);
                intent.putExtra(KEY_BREATH_RATE_BASE_VALUE, baseRate);
                context.startActivity(intent);
                break;
            case R.id.item_waist:
                intent = new Intent(context, SmartBandWaistActivity.class);
                context.startActivity(intent);
                break;
            case R.id.item_step:
                intent = new Intent(context, SmartBandStepActivity.class);
                context.startActivity(intent);
                break;
            case R.id.item_breath_rate:
                intent = new Intent(context, SmartBandTrainActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    // 刷新
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // Only result 0 counts as success; only then is the last-refresh time shown and
            // stored.
            SmartBandDatabase.syncServerData(AVP.userInfo.UserID, new SmartBandDatabase.SyncRecordCallback() {

                @Override
                public void OnSyncEnd(int syncresult) {
                    if (syncresult == 0) {
                        pullToRefreshLayout.refreshFinish(0);
                        // 保存刷新时间
                        Date date = new Date();
                        tvLastUpdate.setText(context.getString(R.string.last_refresh) + formatDate("yyyy-MM-dd HH:mm", date));
                        PreferencesUtils.putLong(context, KEY_BAND_SYNC_SERVER_TIME, date.getTime());
                    } else {
                        pullToRefreshLayout.refreshFinish(1);
                    }
                }
            });
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Load-more has no data source here; it finishes at once with status 0.
            pullToRefreshLayout.loadmoreFinish(0);
        }
    };
}

/*
 * Runs a sleep-recording session on the belt screen. start() opens a session: it sets the start
 * time, creates a raw data file and a new Sleeping record, and starts help audio. While the
 * session runs, processBreathData writes samples to the file and feeds accelerometer values to the
 * sleep analyzer, and processBreathStat merges postures and breath extremes into the record. A
 * repeating Handler task updates the clock and stops help audio after the chosen minutes. stop()
 * reads the analyzer result, derives the sleep graph, posture durations and turn counts, then
 * saves or discards the record and raw file by total length.
 */
package com.teltetec.smartbelt;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.utils.MediaPlayerMgr;
import com.teltetec.utils.Pop;
import com.teltetec.view.RoundProgressBar;
import com.teltetec.view.RoundTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SmartBeltSleep extends SmartBeltBLE.ProcessCallback implements View.OnClickListener {

    private static final String TAG = "SmartBeltSleep";
    private View mview;
    private SmartBeltMain parent;
    private RoundProgressBar progressBar;
    private TextView textTimeSleep;
    private RoundTextView btnStart;
    private ImageView sleep_help;
    private boolean bSleepHelp = true;
    /**
     * Help-audio length in minutes, kept between 15 and 60 in steps of 15 by the add and minus
     * buttons.
     */
    private int nHelpMinutes = 15;
    private int resMusicId = R.raw.brainwave;
    /**
     * Epoch milliseconds when the current session started; callbacks drop data stamped earlier
     * than this.
     */
    private long tvStart = 0;
    /**
     * Epoch milliseconds when help audio last started in a running session; the update task
     * measures the help period from here.
     */
    private long tvSleepHelp = 0;
    private SmartBeltDatabase.Sleeping record = null;
    private boolean bRunning = false;
    private AVP.RawFile fileRaw;
    /**
     * Next row number for the raw file, reset to 1 whenever the file is first created.
     */
    private long fileRow = 1;
    private MediaPlayer music, sound;
    private MediaPlayerMgr mediaPlayerMgr;
    private SmartBeltSleepStat statPage;
    private static final int MinSleepTime = 1800 ;      // 不足这个时间认为放弃记录

    public SmartBeltSleep(SmartBeltMain parent) {
        this.parent = parent;
    }

    public void create(LayoutInflater inflater) {
        this.mview = inflater.inflate(R.layout.smartbelt_sleep, null);
        textTimeSleep = (TextView) mview.findViewById(R.id.textView13);
        sleep_help = (ImageView) mview.findViewById(R.id.sleep_help);
        btnStart = (RoundTextView) mview.findViewById(R.id.start);
        statPage = new SmartBeltSleepStat(mview.findViewById(R.id.sleep_stat_page));

        mediaPlayerMgr = new MediaPlayerMgr(mview.getContext());
        mview.findViewById(R.id.sidebar).setOnClickListener(this);
        mview.findViewById(R.id.stat).setOnClickListener(this);
        mview.findViewById(R.id.sleep_help).setOnClickListener(this);
        mview.findViewById(R.id.btn_add).setOnClickListener(this);
        mview.findViewById(R.id.btn_minus).setOnClickListener(this);
        mview.findViewById(R.id.btn_music).setOnClickListener(this);
        mview.findViewById(R.id.start).setOnClickListener(this);
        progressBar = (RoundProgressBar) mview.findViewById(R.id.roundProgressBar1);
        progressBar.setMax(86400);      // 最大睡眠时间是24小时
        progressBar.setProgress(0);
        setHelpMinutes(15);
        // With bRunning still false this only sets the switch image and hides the panel, and it
        // replaces the field's initial true.
        setSleepHelp(false);
    }

    public void destroy() {
        mediaPlayerMgr.releaseAll();
    }

    public View getView() {
        return mview;
    }

    public boolean isRunning(){
        return bRunning;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sidebar:
                MainActivity.showSlidBar(true);
                break;
            case R.id.stat:
                // Passes 0 when the stat page reports visible, otherwise the content page's
                // current height, and swaps the button label to match.
                if (statPage.IsVisiable()) {
                    ((TextView)view).setText("统计");
                    statPage.show(0);
                } else {
                    ((TextView)view).setText("主页");
                    statPage.show(mview.findViewById(R.id.sleep_content_page).getHeight());
                }
                break;
            case R.id.start:
                if (this.bRunning) {
                    long lTimeCur = System.currentTimeMillis();
                    // Stopping before 1800 s asks for confirmation, since stop() then discards the
                    // record and deletes the raw file.
                    if((lTimeCur - tvStart)/1000 < MinSleepTime){
                        Pop.showAlert(mview.getContext(), "睡眠时间太短，分析失败，确认要停止吗？", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stop();
                            }
                        });
                    } else {
                        stop();
                    }
                } else {
                    // A session cannot start while the relaxation training reports it is running.
                    if (parent.getTrain().isRunning()){
                        Pop.popToast(view.getContext(), "请先停止放松训练");
                    } else {
                        this.start();
                    }
                }
                break;
            case R.id.btn_minus:
                // Steps down by 15 but never below 15; 15 stays 15.
                if( nHelpMinutes > 15){
                    nHelpMinutes -= 15;
                }
                setHelpMinutes(nHelpMinutes);
                break;
            case R.id.btn_add:
                // Steps up by 15 but never above 60; 60 stays 60.
                if(nHelpMinutes < 60){
                    nHelpMinutes += 15;
                }
                setHelpMinutes(nHelpMinutes);
                break;
            case R.id.btn_music:
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                Menu menu = popup.getMenu();
                // Each item's id is the raw resource id itself, so the click handler can store
                // item.getItemId() directly as resMusicId.
                menu.add(Menu.NONE, R.raw.moon_temple, 0, "MOON Temple").setCheckable(true).setChecked(resMusicId == R.raw.moon_temple);
                menu.add(Menu.NONE, R.raw.journey_through_time, 1, "Journey Through Time").setCheckable(true).setChecked(resMusicId == R.raw.journey_through_time);
                menu.add(Menu.NONE, R.raw.quest_for_horizons, 2, "Quest For Horizons").setCheckable(true).setChecked(resMusicId == R.raw.quest_for_horizons);
                menu.add(Menu.NONE, R.raw.brainwave, 3, "α Brainwave Music").setCheckable(true).setChecked(resMusicId == R.raw.brainwave);
                menu.add(Menu.NONE, R.raw.garden_of_peace, 4, "Garden of Peace").setCheckable(true).setChecked(resMusicId == R.raw.garden_of_peace);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        resMusicId = item.getItemId();
                        if(bSleepHelp){
                            // Only swaps a track that is already playing in a run; otherwise the
                            // choice takes effect when help music next starts.
                            if(bRunning && music != null){
                                mediaPlayerMgr.release(music);
                                music = MediaPlayer.create(mview.getContext(), resMusicId);
                                music.setLooping(true);
                                music.start();
                                mediaPlayerMgr.add(music);
                            }
                        }
                        return false;
                    }
                });
                popup.show(); //showing popup menu
                break;
           case R.id.sleep_help:
                if (bSleepHelp) {
                    setSleepHelp(false);
                } else {
                    setSleepHelp(true);
                }
                break;
        }
    }

    private void setSleepHelp(boolean b) {
        bSleepHelp = b;
        if (b) {
            sleep_help.setImageResource(R.drawable.setting_btn_on);
            mview.findViewById(R.id.sleep_help_panel).setVisibility(View.VISIBLE);
            // Audio only plays during a session; outside one the switch only changes the UI and
            // start() plays it later.
            if(bRunning){
                // Clears any players first so restarting help never leaves two music tracks
                // running.
                mediaPlayerMgr.releaseAll();
                music = MediaPlayer.create(mview.getContext(), resMusicId);
                music.setLooping(true);
                music.start();
                sound = MediaPlayer.create(mview.getContext(), R.raw.sleep_help);
                sound.setLooping(false);
                sound.start();
                mediaPlayerMgr.add(music);
                mediaPlayerMgr.add(sound);
                // Restarts the help period, so switching help on mid-session gives a full
                // nHelpMinutes from now.
                tvSleepHelp = System.currentTimeMillis();
            }
        } else {
            sleep_help.setImageResource(R.drawable.setting_btn_off);
            mview.findViewById(R.id.sleep_help_panel).setVisibility(View.GONE);
            if(bRunning){
                mediaPlayerMgr.releaseAll();
            }
        }
    }

    private void setHelpMinutes(int minutes) {
        TextView helpMinutes = (TextView) mview.findViewById(R.id.helpMinutes);
        helpMinutes.setText(String.valueOf(minutes));
        nHelpMinutes = minutes;
    }

    private void start() {
        if(!bRunning) {
            tvStart = System.currentTimeMillis();
            // The file name is BLT plus the start time to the second, for example
            // BLT20240101223000 style digits.
            fileRaw = new AVP.RawFile("BLT" + new SimpleDateFormat("yyyyMMddHHmmss").format(tvStart));
            record = new SmartBeltDatabase.Sleeping();
            // bRunning must be true before setSleepHelp below, because that method only starts
            // music when a session is running.
            bRunning = true;
            mediaPlayerMgr.releaseAll();
            setSleepHelp(bSleepHelp);
            btnStart.setText(R.string.sleeping_stop);
            handler.post(updateRunable);
        }
    }

    private void stop() {
        if (bRunning) {
            // Cleared first so the update task stops rescheduling and both data callbacks ignore
            // late input.
            bRunning = false;
            long tvBack = 0;
            long timeAwake = 0;
            long lTimeCur = System.currentTimeMillis();

            btnStart.setText(R.string.sleeping_start);
            mediaPlayerMgr.releaseAll();

            // 取计算结果
            this.record.Score = 0;
            this.record.TimeToSleep = 0;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(tvStart);

            ProcessModule.SleepAnalyzerOut stat = new ProcessModule.SleepAnalyzerOut();
            // The analyzer is given the hour of day the session started; a return of 0 is treated
            // as a usable result.
            int ret = ProcessModule.RcvDataFrmSleepAnalyzer(parent.ble.getInstanceId(),calendar.get(Calendar.HOUR_OF_DAY), stat);
            if (ret == 0) {
                this.record.Score = stat.iSleepQualityScore;
                if (this.record.Status.isEmpty() && stat.dSleepGraph.length > 0) {
                    // Spreads graph points evenly over the session, for example 7,200,000 ms over
                    // 240 points gives one point every 30,000 ms.
                    long lIntervalOfPoints = (lTimeCur - tvStart) / stat.dSleepGraph.length;
                    boolean bAsleep = false;
                    for (int i = 0; i < stat.dSleepGraph.length; i++) {
                        SmartBeltDatabase.SleepStatus status = new SmartBeltDatabase.SleepStatus();
                        status.Time = tvStart + i * lIntervalOfPoints;
                        status.SleepDepth = stat.dSleepGraph[i];
                        this.record.Status.add(status);
                        // The first point with depth at most 1.5 marks sleep onset; if point 10 is
                        // first, TimeToSleep is 10 × 30 s = 300 s.
                        if(status.SleepDepth <= 1.5 && !bAsleep){
                            bAsleep = true;
                            this.record.TimeToSleep = (status.Time - tvStart)/1000;         // 从开始记录到开始睡眠的秒数，即入睡时间
                        }
                    }
                }
            }

            // 获取从开始记录最后一次清醒的时间
            for (int i = this.record.Status.size() - 1; i >= 0; i--) {
                SmartBeltDatabase.SleepStatus status =  this.record.Status.get(i);
                if(status.SleepDepth <= 1.5){
                    timeAwake = status.Time;
                    break;
                }
            }

            // 计算持续时间
            tvBack = lTimeCur;
            // Walks postures from last to first so each Duration is the gap to the next posture's
            // time, the last ending at lTimeCur; the first is pulled back to tvStart so the
            // durations together span the whole session.
            for (int i = this.record.Posture.size() - 1; i >= 0; i--) {
                SmartBeltDatabase.SleepPosture posture =  this.record.Posture.get(i);
                if(i == 0) posture.Time = tvStart;
                posture.Duration = tvBack - posture.Time;
                tvBack = posture.Time;
            }


            // 获取入睡， 清醒 翻身 等次数
            int sleepPostureLast = 0;
            int n = 0;
            for (int i = 0; i < this.record.Posture.size(); i++) {
                SmartBeltDatabase.SleepPosture posture =  this.record.Posture.get(i);
                // Only postures from sleep onset up to timeAwake are counted; with timeAwake 0 the
                // first posture past onset ends the loop.
                if(posture.Time < tvStart + record.TimeToSleep * 1000) continue;
                if(posture.Time >= timeAwake) break;
                // The first counted posture only sets the baseline; later changes count TurnOver
                // for values 1 to 4 and GetUp for 5, while a change to any other value, such as 0,
                // only moves the baseline.
                if(n > 0 && sleepPostureLast != posture.Posture){
                    switch((int)posture.Posture){
                        case 1:     // 仰卧
                        case 2:     // 右侧
                        case 3:     // 左侧
                        case 4:     // 俯卧
                            record.TurnOver ++;
                            break;
                        case 5:     // 起床
                            record.GetUp ++;
                            break;
                    }
                }
                sleepPostureLast = (int)posture.Posture;
                n++;
            }

            record.Duration = (lTimeCur - tvStart)/1000;            // 总时间，单位为秒，不修改
            // Only sessions longer than 1800 s are stored, so 1801 s is saved and 1800 s is
            // discarded with its raw file.
            if(record.Duration > MinSleepTime) {
                record.UserID = AVP.userInfo.UserID;
                record.DeviceID = parent.ble.DeviceID;
                record.VV = parent.ble.DeviceVV;
                record.StartTime = tvStart;                             // 总包起始时间
                record.SleepHelp = bSleepHelp ? 1 : 0;
                SmartBeltDatabase.put(record);
                // 保存原始数据
                fileRaw.putHeader("DeviceID", parent.ble.DeviceID);
                fileRaw.putHeader("VV", parent.ble.DeviceVV);
                fileRaw.putHeader("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tvStart));
                fileRaw.putHeader("EndTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lTimeCur));
                fileRaw.putHeader("Function", "Sleep");
                fileRaw.save();
            } else {
                fileRaw.delete();
            }
        }

    }

    @Override
    public void processBreathData(BeltDataNode data){
        if (this.bRunning && data.tv >= tvStart) {
            // The raw file is created lazily on the first accepted sample, with a tab-separated
            // header row.
            if(!fileRaw.exists()){
                fileRow = 1;
                fileRaw.create();
                String title = "number\ttime\tSensor\tACCX\tACCY\tACCZ\n";
                fileRaw.putContent(title);
            }
            // 保存到文件
            fileRow = data.storeTxt(fileRaw, fileRow);
            // 送往算法库
            double []accx = data.getAccXData();
            double []accy = data.getAccYData();
            double []accz = data.getAccZData();
            // Reads indexes 0 to 9 of each axis, so each array needs at least 10 samples.
            for(int i=0; i<10; i++){
                ProcessModule.SendDataToSleepAnalyzer(parent.ble.getInstanceId(), accx[i], accy[i], accz[i]);
            }
        }
    }

    @Override
    public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat) {
        // The stat block's start time is compared with tvStart in epoch milliseconds, just like
        // sample times.
        long tv = stat.SStartTime.getDate().getTime();
        if (this.bRunning && tv >= tvStart) {

            // 平均呼吸频率
            record.AveRate = stat.dAvgBrthFreq;

            // 取睡姿
            if(stat.eaPostureBuf != null){
                // Each buffer entry is compared with the record's last posture, so a run such as
                // 1,1,2 after a stored 1 adds one entry, posture 2 at tv + 200 ms.
                for(int i=0; i<stat.eaPostureBuf.length; i++) {
                    int posture = stat.eaPostureBuf[i];
                    if( posture < 0 ) posture = 0;        // 无法识别睡姿时返回-1
                    // 将连续的同一姿势的状态合并
                    int curPosture = 0;
                    int count = this.record.Posture.size();
                    SmartBeltDatabase.SleepPosture recPosture = null;
                    if (count > 0) {
                        recPosture = this.record.Posture.get(count - 1);
                        curPosture = (int)recPosture.Posture;
                        if(posture != curPosture){
                            recPosture = null;          // 当前属于新状态
                        }
                    }
                    if(recPosture == null){     // 不同的状态需新增加到库中
                        recPosture = new SmartBeltDatabase.SleepPosture();
                        // Buffer entries are treated as 100 ms apart from the block start.
                        recPosture.Time = i * 100 + tv;
                        recPosture.Duration = 0;
                        recPosture.Posture = posture;
                        this.record.Posture.add(recPosture);
                    }
                }
            }

            if(stat.dBrthTime > 0) {
                // Breath time arrives in seconds and is kept in milliseconds; a stored 0 means no
                // value yet, so the first breath sets both extremes.
                double dBrthMillTime = stat.dBrthTime * 1000;

                // 最长最短呼吸时间, 单位毫秒
                if (this.record.LongBreath == 0 || dBrthMillTime > this.record.LongBreath)
                    this.record.LongBreath = (long) dBrthMillTime;
                if (this.record.ShortBreathTime == 0 || dBrthMillTime < this.record.ShortBreathTime)
                    this.record.ShortBreathTime = (long) dBrthMillTime;

                // 暂停超过10秒的次数
                if(stat.dBrthTime > 10){
                    this.record.Over10 ++;
                }

                // 呼吸时间低于2秒的次数
                if(stat.dBrthTime < 2){
                    this.record.Low2 ++;
                }
            }


        }
    }

    private Handler handler = new Handler();
    /**
     * Reschedules itself every 100 ms while a session runs and stops on the first tick after
     * stop().
     */
    private Runnable updateRunable = new Runnable() {
        public void run() {
            if (bRunning) {
                long lTimeCur = System.currentTimeMillis();
                long lTimeSpan = (lTimeCur - tvStart) / 1000;       // 计算睡眠的秒数
                progressBar.setProgress((int) lTimeSpan);
                // Formats elapsed seconds as hours, minutes and seconds, for example 3725 s shows
                // 01:02:05; the progress bar tops out at 86400 s.
                textTimeSleep.setText(String.format("%02d:%02d:%02d", lTimeSpan / 3600, lTimeSpan % 3600 / 60, lTimeSpan % 60));
                handler.postDelayed(updateRunable, 100);

                // Once nHelpMinutes have passed since tvSleepHelp, for example 900,000 ms at 15
                // minutes, all players are released, and this repeats on every later tick.
                if ((lTimeCur - tvSleepHelp) / 60000 >= nHelpMinutes) {
                    mediaPlayerMgr.releaseAll();
                }
            }
        }
    };

}

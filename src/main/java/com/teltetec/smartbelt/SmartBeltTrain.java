/*
 * Runs a timed breathing-training session from belt breath data, with spoken guidance, optional
 * background music, a live breathing-rate chart and a scored result. The Start button calls
 * start(), which plays a spoken brief through MySound; when it finishes, it stamps tvStart, names
 * the raw file, starts the music and posts the first message to handler. handler polls every 100
 * ms and moves runningStatus through the guided (2), fast (3) and recovery (4) phases, and queues
 * a new voice list when each phase begins. The inherited callbacks processBreathData and
 * processBreathStat write raw samples to fileRaw and feed smoothed rates into Chart and the
 * breaths list. stop() runs on user request or when the planned time is over; it scores breaths
 * through getResult and lets the user save or discard the session.
 */
package com.teltetec.smartbelt;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalin.utils.PreferencesUtils;
import com.teltetec.activity.MainActivity;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.utils.MediaPlayerMgr;
import com.teltetec.utils.Pop;
import com.teltetec.view.RoundTextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.PointD;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.GraphicalView;

/**
 * runningStatus gates almost every action: settings change only while it is 0 (train circles also
 * while it is 1), and phases 2 to 4 decide whether breath data is recorded.
 */
public class SmartBeltTrain extends SmartBeltBLE.ProcessCallback implements View.OnClickListener
{
    /**
     * Owning page; used to check whether sleep monitoring is running and to read the device ID and
     * VV when a result is saved.
     */
    private SmartBeltMain parent;
    private View mview;
    private SmartBeltTrainStat statPage;
    private TextView textTimePlay;
    private TextView textTimeEnd;
    private Chart rateChart;
    /**
     * Wall-clock start in milliseconds. It is set when the brief finishes, not when Start is
     * pressed, so every elapsed time, chart x value and breath offset is measured from the end of
     * the brief.
     */
    private long tvStart = 0;
    /**
     * Set in stop() only when breaths were recorded; getResult and the saved file header read it.
     */
    private long tvStop = 0;

    private MediaPlayer music;
    /**
     * Number of 15-minute groups, kept between 1 and 4 by setTrainCircle; every phase boundary
     * scales with it.
     */
    private int nTrainCircle = 1;
    /**
     * Target breaths per minute. A breath counts as passing when its rate lies within nStander ±
     * StanderRange.
     */
    private int nStander = 12;
    private static final int StanderRange = 2;//标准呼吸频率偏差上下限
    private static final int MinTrainTime = 180;//最低训练时长限制
    /**
     * Lowest target that setCurrentStander accepts; it equals StanderRange, so every listed button
     * from 2 up can be chosen.
     */
    private int nStanderLimit = StanderRange;//最低支持标准呼吸频率
    /**
     * Breaths accepted during phases 2 to 4. The list is cleared in start() and is the only input
     * to scoring.
     */
    private ArrayList<BreathNode> breaths = new ArrayList<BreathNode>();
    /**
     * Raw resource ID of the chosen music; 0 means no music.
     */
    private int resMusicId = R.raw.garden_of_peace;
    /**
     * Voice clip that paces the chosen target rate; setCurrentStander picks it from its table.
     */
    private int resSoundId = R.raw.train_rate12;
    private MediaPlayerMgr mediaPlayerMgr;
    private ImageView btnStart;
    private TextView breathRate;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private TextView trainCircle;
    //本次运行状态：0，停止；1，语音简介播放中；2，引导呼吸阶段；3，快速呼吸阶段；4，恢复标准频率阶段
    private int runningStatus = 0;
    /**
     * Stays null until the brief completes, so stop() checks it for null before deleting.
     */
    private AVP.RawFile fileRaw;
    /**
     * Next row number for the raw file; storeTxt receives it and returns the updated value.
     */
    private long fileRow = 1;

    public SmartBeltTrain(SmartBeltMain parent)
    {
        this.parent = parent;
    }

    public void create(LayoutInflater inflater)
    {
        mview = inflater.inflate(R.layout.smartbelt_train, null);
        mview.findViewById(R.id.sidebar).setOnClickListener(this);
        mview.findViewById(R.id.start).setOnClickListener(this);
        mview.findViewById(R.id.btn_add).setOnClickListener(this);
        mview.findViewById(R.id.btn_minus).setOnClickListener(this);
        mview.findViewById(R.id.stat).setOnClickListener(this);
        mview.findViewById(R.id.btn_music).setOnClickListener(this);
        mview.findViewById(R.id.stander12).setOnClickListener(this);
        mview.findViewById(R.id.stander8).setOnClickListener(this);
        mview.findViewById(R.id.stander6).setOnClickListener(this);
        mview.findViewById(R.id.stander5).setOnClickListener(this);
        mview.findViewById(R.id.stander4).setOnClickListener(this);
        mview.findViewById(R.id.stander3).setOnClickListener(this);
        mview.findViewById(R.id.stander2).setOnClickListener(this);

        mediaPlayerMgr = new MediaPlayerMgr(mview.getContext());
        statPage = new SmartBeltTrainStat(mview.findViewById(R.id.train_stat_page));
        btnStart = (ImageView)mview.findViewById(R.id.start);
        progressBar = (ProgressBar)mview.findViewById(R.id.progressBar);
        seekBar = (SeekBar)mview.findViewById(R.id.seekBar);
        rateChart = (Chart)mview.findViewById(R.id.breathwave);
        textTimePlay = (TextView)mview.findViewById(R.id.textTimePlay);
        textTimeEnd = (TextView)mview.findViewById(R.id.textTimeEnd);
        trainCircle = (TextView)mview.findViewById(R.id.trainCircle);
        breathRate = (TextView)mview.findViewById(R.id.breathRate);
        // "N" is shown until the first accepted breath gives a rate.
        breathRate.setText("N");
        // Both setters run while runningStatus is 0, so their guards pass and the buttons, time
        // labels, seek bar and chart axes get their first values.
        setCurrentStander(12);
        setTrainCircle(1);

    }

    public void destroy()
    {
        // Releases every player that was registered with mediaPlayerMgr, which covers music and
        // voice clips.
        mediaPlayerMgr.releaseAll();
    }
    public View getView()
    {
        return mview;
    }

    public boolean isRunning()
    {
        // Also true during the spoken brief (status 1), before any timing has started.
        return runningStatus > 0;
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.sidebar://滑动侧边栏
                MainActivity.showSlidBar(true);
                break;
            case R.id.stat://显示隐藏统计信息页面
                // The button label toggles between two texts, and show gets either 0 or the
                // content page's current height.
                if (statPage.IsVisiable())
                {
                    ((TextView)view).setText("统计");
                    statPage.show(0);
                }
                else
                {
                    ((TextView)view).setText("主页");
                    statPage.show(mview.findViewById(R.id.train_content_page).getHeight());
                }
                break;
            // Each target button goes through setCurrentStander, which ignores the click while a
            // session is running.
            case R.id.stander12://设定标准呼吸频率到12
                setCurrentStander(12);
                break;
            case R.id.stander8://设定标准呼吸频率到8
                setCurrentStander(8);
                break;
            case R.id.stander6:
                setCurrentStander(6);
                break;
            case R.id.stander5:
                setCurrentStander(5);
                break;
            case R.id.stander4:
                setCurrentStander(4);
                break;
            case R.id.stander3:
                setCurrentStander(3);
                break;
            case R.id.stander2:
                setCurrentStander(2);
                break;
            case R.id.start: //开始/停止训练
                // Three cases: stopped starts a session, the brief stops it at once because
                // nothing is recorded yet, and an active phase asks for confirmation first.
                if (runningStatus == 0)
                {
                    // Training and sleep monitoring cannot run together; the user is told to stop
                    // sleep monitoring first.
                    if (parent.getSleep().isRunning())
                    {
                        Pop.popToast(view.getContext(), "请先停止睡眠监测");
                    }
                    else
                    {
                        start();
                    }
                }
                else
                if (runningStatus == 1)
                {
                    stop();
                }
                else
                {//允许用户停止训练，如果本次训练时长小于3分钟，不记录训练记录
                    long lTimeCur = System.currentTimeMillis();
                    // Elapsed seconds since the brief ended, compared with MinTrainTime below.
                    long lSec = (lTimeCur - tvStart) / 1000;
                    // Below MinTrainTime stop() shows no result, so the prompt
                    // warns that this session will not be recorded.
                    if (lSec < MinTrainTime)
                        Pop.showAlert(mview.getContext(),"训练时间不足3分钟，本次训练不记录结果，确认要停止吗？", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                stop();
                            }
                        });
                    else
                        Pop.showAlert(mview.getContext(),"训练未完成，确认要停止吗？", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                stop();
                            }
                        });
                }
                break;
            case R.id.btn_minus://设置减少或增加训练组数
                // setTrainCircle rejects values outside 1 to 4, so pressing minus at 1 or plus at
                // 4 changes nothing.
                setTrainCircle(nTrainCircle - 1);
                break;
            case R.id.btn_add:
                setTrainCircle(nTrainCircle + 1);
                break;
            case R.id.btn_music://选择配乐
            {
                // Each menu item's ID is the raw music resource itself, so the clicked item ID can
                // be played directly; the item matching resMusicId is shown checked.
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                Menu menu = popup.getMenu();
                menu.add(0, R.raw.moon_temple, 0, "MOON Temple").setCheckable(true).setChecked(resMusicId == R.raw.moon_temple);
                menu.add(0, R.raw.journey_through_time, 1, "Journey Through Time").setCheckable(true).setChecked(resMusicId == R.raw.journey_through_time);
                menu.add(0, R.raw.quest_for_horizons, 2, "Quest For Horizons").setCheckable(true).setChecked(resMusicId == R.raw.quest_for_horizons);
                menu.add(0, R.raw.brainwave, 3, "α Brainwave Music").setCheckable(true).setChecked(resMusicId == R.raw.brainwave);
                menu.add(0, R.raw.garden_of_peace, 4, "Garden of Peace").setCheckable(true).setChecked(resMusicId == R.raw.garden_of_peace);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {//menuItem.getItemId()为音乐文件ID
                        if (resMusicId == menuItem.getItemId())
                        {//同一音乐点击，取消配乐
                            // Picking the current track again turns music off and clears
                            // resMusicId, so the next start plays none.
                            mediaPlayerMgr.release(music);
                            resMusicId = 0;
                            music = null;
                        }
                        else
                        {
                            resMusicId = menuItem.getItemId();
                            // In an active phase the new track replaces the old one at once.
                            // During the brief or while stopped only resMusicId changes, and the
                            // brief's completion or the next start uses it.
                            if (runningStatus >= 2)
                            {//训练中，取消旧音乐，播放新音乐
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
                popup.show();
                break;
            }
        }
    }

    private void start()
    {//启动训练过程
        // Does nothing if a session is already running, so pressing twice cannot start two briefs.
        if (runningStatus == 0)
        {
            runningStatus = 1;
            // The screen is kept on for the session; stop() clears the flag.
            MainActivity.Instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressBar.setVisibility(View.VISIBLE);
            btnStart.setImageResource(R.drawable.train_stop);
            breathRate.setText("N");
            seekBar.setProgress(0);
            // Breaths, the raw file, the chart and the timer label are reset so that no data from
            // an earlier session is scored.
            breaths.clear();
            fileRaw = null;
            rateChart.clearChartData();
            textTimePlay.setText("00:00");
            // Stops any music or voice left from an earlier session before the brief begins.
            mediaPlayerMgr.releaseAll();
            // Counts how many times the brief has completed, stored in preferences.
            final int count = PreferencesUtils.getInt(mview.getContext(), "training_brief", 0);
            MySound sound = new MySound()
            {
                @Override
                public void onCompletion()
                {//设定开始时间，准备配乐
                    // The counter goes up only until it reaches 2, after which it is no longer
                    // written.
                    if (count < 2)
                    {
                        PreferencesUtils.putInt(mview.getContext(), "training_brief", count+1);
                    }
                    // Timing starts here, after the brief, so the brief's length never counts
                    // toward training time.
                    tvStart = System.currentTimeMillis();
                    // Raw file name is "BLT" followed by the start time in yyyyMMddHHmmss; the
                    // file itself is created later, on the first sample in phase 2.
                    fileRaw = new AVP.RawFile("BLT" + new SimpleDateFormat("yyyyMMddHHmmss").format(tvStart));
                    if (resMusicId != 0)
                    {//配乐中
                        music = MediaPlayer.create(mview.getContext(), resMusicId);
                        music.setVolume(0.5f, 0.5f);
                        music.setLooping(true);
                        mediaPlayerMgr.add(music);
                        music.start();
                    }
                    else
                    {
                        music = null;
                    }
                    // Sends the first tick; handleMessage then posts itself again every 100 ms
                    // while running.
                    handler.sendEmptyMessage(0);
                }
            };
            // The first brief clip plays only while the counter is below 2, meaning in the first
            // two sessions; the second clip always plays.
            if (count < 2)
                sound.add(R.raw.train_brief1);
            sound.add(R.raw.train_brief2);
            sound.play();
        }
    }

    private void stop()
    {//停止训练
        btnStart.setImageResource(R.drawable.train_start);
        progressBar.setVisibility(View.INVISIBLE);
        // Voice and music players are released before runningStatus drops to 0, and handleMessage
        // stops re-posting once it sees 0.
        mediaPlayerMgr.releaseAll();
        runningStatus = 0;
        MainActivity.Instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The result dialog appears only when at least one breath was recorded and at least
        // MinTrainTime seconds have passed since tvStart. Otherwise the session ends without a
        // record and its raw file is deleted.
        if (breaths.size() > 0)
        {//有训练数据时，显示本次训练统计数据
            // tvStop is needed by getResult for the duration and pass percentage.
            tvStop = System.currentTimeMillis();
            if ((tvStop - tvStart) / 1000 >= MinTrainTime)
            {
                View layout = LayoutInflater.from(mview.getContext()).inflate(R.layout.smartbelt_train_dialog, null);
                // getResult divides by breaths.size(), which is non-zero here because of the check
                // above.
                final SmartBeltDatabase.Training record = getResult();
                final Dialog alertDialog = Pop.showDialog(mview.getContext(), layout, false);
                ((TextView) layout.findViewById(R.id.aveRate)).setText(new DecimalFormat("#0").format(record.AveRate) + " 次/分钟");
                // TimeToPass of 0 means no breath reached the target band, and the dialog shows a
                // not-passed text.
                if (record.TimeToPass > 0)
                    ((TextView) layout.findViewById(R.id.timeToPass)).setText(new DecimalFormat("0.##").format(record.TimeToPass)+" 秒");
                else
                    ((TextView) layout.findViewById(R.id.timeToPass)).setText("未达到合格");
                ((TextView) layout.findViewById(R.id.passPercent)).setText(new DecimalFormat("##0").format(record.PassPercent) + "%");
                String strText = "你打败了" + new DecimalFormat("#0").format(record.PassPercent) + "%的用户";
                ((TextView) layout.findViewById(R.id.score)).setText(strText);
                TextView level = (TextView)layout.findViewById(R.id.level);
                // Rating text comes from PassPercent: at least 85, at least 70, at least 60,
                // otherwise the lowest message.
                if (record.PassPercent >= 85)
                    level.setText("表现太棒了！");
                else
                if (record.PassPercent >= 70)
                    level.setText("晋级了！");
                else
                if (record.PassPercent >= 60)
                    level.setText("请再加把劲！");
                else
                    level.setText("请努力训练哦！");
                layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {//保存本次训练数据，并关闭对话框
                        // Confirming fills in the user, device and start time, stores the record,
                        // then writes header fields and saves the raw file.
                        record.UserID = AVP.userInfo.UserID;
                        record.DeviceID = parent.ble.DeviceID;
                        record.VV = parent.ble.DeviceVV;
                        record.StartTime = tvStart;
                        SmartBeltDatabase.put(record);
                        fileRaw.putHeader("DeviceID", parent.ble.DeviceID);
                        fileRaw.putHeader("VV", parent.ble.DeviceVV);
                        fileRaw.putHeader("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tvStart));
                        fileRaw.putHeader("EndTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tvStop));
                        fileRaw.putHeader("Function", "Train");
                        fileRaw.save();
                        alertDialog.dismiss();
                    }
                });
                layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {//丢弃本次训练数据，并关闭对话框
                        // Cancelling discards the raw file; the record is never stored.
                        fileRaw.delete();
                        alertDialog.dismiss();
                    }
                });
            }
            else
                fileRaw.delete();
        }
        else if (fileRaw != null)
            fileRaw.delete();
    }

    private void setCurrentStander(int stander)
    {//选择训练的标准频率或更换当前的标准频率
        // Ignored while any session is running, including the brief, and for targets below
        // nStanderLimit.
        if (stander >= nStanderLimit && runningStatus == 0)
        {
            // Groups of three: target rate, its button view ID and its voice clip; the loop steps
            // by 3 to read one group.
            int[] arr = {
                    12, R.id.stander12, R.raw.train_rate12,
                    8,  R.id.stander8,  R.raw.train_rate8,
                    6,  R.id.stander6,  R.raw.train_rate6,
                    5,  R.id.stander5,  R.raw.train_rate5,
                    4,  R.id.stander4,  R.raw.train_rate4,
                    3,  R.id.stander3,  R.raw.train_rate3,
                    2,  R.id.stander2,  R.raw.train_rate2,
            };
            for (int i = 0; i < arr.length; i += 3)
            {
                RoundTextView v = (RoundTextView) mview.findViewById(arr[i + 1]);
                int textColor;
                int background;
                // Buttons are 35 dp; the chosen one grows to 45 dp and gets the highlighted
                // background.
                int size = DensityUtil.dip2px(mview.getContext(), 35);
                // Only the matching group sets resSoundId. For example, choosing 6 enlarges the
                // stander6 button and selects train_rate6.
                if (arr[i] == stander)
                {
                    background = R.drawable.train_level_do;
                    textColor = R.color.caption_back;
                    size = DensityUtil.dip2px(mview.getContext(), 45);
                    resSoundId = arr[i + 2];
                }
                else
                if (arr[i] >= nStanderLimit)
                {
                    background = R.color.caption_back;
                    textColor = R.color.white;
                }
                else
                {
                    background = R.drawable.train_level_undo;
                    textColor = R.color.white;
                }
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = size;
                params.height = size;
                v.setLayoutParams(params);
                v.setBackgroundResource(background);
                v.setTextColor(mview.getResources().getColor(textColor));
            }
            this.nStander = stander;
            // Calling setTrainCircle again with the same count passes the new target to the
            // chart's band.
            setTrainCircle(nTrainCircle);
        }
    }

    private void setTrainCircle(int nTrainCircle)
    {//更改要训练的组数，一组15分钟
        // Allowed while stopped or during the brief (status below 2), and only for 1 to 4 groups.
        if (runningStatus < 2 && nTrainCircle <= 4 && nTrainCircle >= 1)
        {
            this.nTrainCircle = nTrainCircle;
            trainCircle.setText(String.valueOf(nTrainCircle));
            // Each group is 15 minutes. For example, 3 groups show "45:00" and the seek bar
            // maximum becomes 2700 seconds.
            textTimeEnd.setText(String.format("%02d:00", nTrainCircle*15));
            seekBar.setMax(nTrainCircle*15*60);
            rateChart.setTrainTimeAndStander(nTrainCircle * 15, nStander);
        }
    }

    /**
     * Ordered queue of voice clips played one after another; each phase and the brief build their
     * own instance.
     */
    private class MySound
    {//组合训练中要播放的提示音或训练呼吸频率语音
        private LinkedList<Integer> sounds = new LinkedList<Integer>();

        public void add(int resId)
        {//将指定资源的语音添加到训练播放列表中
            sounds.add(resId);
        }

        /**
         * Appends resId until the added clip lengths cover nTotalSeconds. For example,
         * train_rate12 counts as 7 s, so 30 s adds copies at i = 0, 7, 14, 21 and 28, five clips
         * or 35 s. If nTotalSeconds is not more than one clip, nothing is added.
         */
        public void addLoop(int resId, int nTotalSeconds)
        {//列表循环加入指定语音资源，直到填满指定播放时间
            int resLen = getRateSoundLen(resId);
            if (nTotalSeconds > resLen)
            {
                for (int i = 0; i < nTotalSeconds; i += resLen)
                {
                    add(resId);
                }
            }
        }

        /**
         * Sums lengths from getRateSoundLen; the phases use it to subtract the fixed intro clips
         * from the phase time before looping.
         */
        public int getTotalSecondTime()
        {//计算训练播放列表中语音的总时长
            int totalSecond = 0;
            for (Integer resId : sounds)
            {
                totalSecond += getRateSoundLen(resId);
            }
            return totalSecond;
        }

        /**
         * Plays the head clip and removes it; its completion listener calls play() again for the
         * next one. Once the queue is empty, or the session has stopped, onCompletion runs
         * instead.
         */
        public void play()
        {//依次播放列表中的语音，全部播放完成后回调onCompletion
            if (runningStatus > 0 && !sounds.isEmpty())
            {
                // Only the clip this queue played last is released before the next one is created.
                mediaPlayerMgr.release(sound);
                sound = MediaPlayer.create(mview.getContext(), sounds.getFirst());
                sound.setVolume(2.0f, 2.0f);
                mediaPlayerMgr.add(sound);
                sounds.removeFirst();
                sound.start();
                sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        play();
                    }
                });
            }
            else
            {
                // Runs once the queue is drained; also runs at once for an empty queue or when
                // runningStatus is 0.
                this.onCompletion();
            }
        }

        /**
         * Empty by default; start() overrides it to begin timing once the brief finishes.
         */
        public void onCompletion()
        {

        }

        private MediaPlayer sound;

        /**
         * Pairs of voice resource and listed duration in seconds; the loop steps by 2.
         */
        private int getRateSoundLen(int resId)
        {//根据训练语音资源，预先确定时长
            int[] arr = {
                    R.raw.train_rate18, 3,
                    R.raw.train_rate12, 5,
                    R.raw.train_rate8,  7,
                    R.raw.train_rate6,  9,
                    R.raw.train_rate5,  12,
                    R.raw.train_rate4,  15,
                    R.raw.train_rate3,  19,
                    R.raw.train_rate2,  29,
                    R.raw.train_speak5, 18,
                    R.raw.train_speak8, 5,
                    R.raw.train_speak11,55,
            };
            for (int i = 0; i < arr.length; i+=2)
            {
                if (arr[i] == resId)
                {
                    // Two seconds are added to the listed duration, so train_rate12 counts as 5 +
                    // 2 = 7.
                    return arr[i+1]+2;
                }
            }
            // Any resource not in the table counts as 5 seconds.
            return 5;
        }
    }

    /**
     * One accepted breath: its phase times, its smoothed rate and when it arrived.
     */
    private class BreathNode
    {
        double dInspiratoryTime;//吸气时间，单位：秒
        double dExspiratoryTime;//呼气时间，单位：秒
        double dInstantFreq;//本次呼吸瞬时频率，次/分钟
        long time;//获得该呼吸数据时的系统时间，单位：毫秒
        BreathNode()
        {
        }
    }

    @Override
    public void processBreathData(BeltDataNode data)
    {//收到首个数据后隐藏等待进度，训练中记录原始数据
        // The first sample after Start hides the waiting spinner; breaths is still empty then,
        // because breaths are only accepted from phase 2.
        if (runningStatus >= 1 && breaths.isEmpty())
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (runningStatus >= 2)
        {
            // The raw file is created on the first sample of phase 2 and gets a tab-separated
            // header row; fileRow restarts at 1 with it.
            if (!fileRaw.exists())
            {
                fileRow = 1;
                fileRaw.create();
                String title = "number\ttime\tSensor\tACCX\tACCY\tACCZ\n";
                fileRaw.putContent(title);
            }
            // Samples before phase 2, including those during the brief, are never written.
            fileRow = data.storeTxt(fileRaw, fileRow);
        }
    }

    @Override
    public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat)
    {//分析呼吸过程，显示瞬时呼吸频率曲线
        // Rates of 60 or more, or below 0, are dropped; the negated form also rejects NaN, because
        // every comparison with NaN is false.
        if (runningStatus >= 2 && !(stat.dInstantFreq >= 60) && !(stat.dInstantFreq < 0))
        {
            long tvCurrent = System.currentTimeMillis();
            long tvRelative = tvCurrent - tvStart;
            // The chart smooths the rate and returns it, or returns -1 when the time is past the
            // chart's range; only a positive result is stored as a breath.
            double dFreq = rateChart.addChartData(stat.dInstantFreq, tvRelative);
            if (dFreq > 0)
            {
                BreathNode breath = new BreathNode();
                breath.dExspiratoryTime = stat.dExspiratoryTime;
                breath.dInspiratoryTime = stat.dInspiratoryTime;
                breath.dInstantFreq = dFreq;
                breath.time = tvCurrent;
                breaths.add(breath);
                breathRate.setText(new DecimalFormat("#0").format(breath.dInstantFreq));
            }
        }
    }

    /**
     * Handler() with no arguments binds to the looper of the thread that builds this object, so
     * ticks run there along with the view updates.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (runningStatus > 0)
            {
                long lTimeCur = System.currentTimeMillis();
                // Whole seconds since tvStart drive the seek bar, the mm:ss label and the phase
                // choice.
                long lTimeSpan = (lTimeCur - tvStart) / 1000;
                seekBar.setProgress((int)lTimeSpan);
                textTimePlay.setText(String.format("%02d:%02d", lTimeSpan/60,lTimeSpan%60));
                // Planned end is 15 minutes per group; reaching it calls stop(), which scores and
                // shows the dialog.
                if (lTimeSpan >= nTrainCircle*15*60)
                {
                    stop();
                    return;
                }
                else
                if (lTimeSpan < nTrainCircle*7*60)
                {//准备阶段
                    // Each phase queues its voice list only on entry; the status check stops later
                    // ticks from queuing it again.
                    if (runningStatus != 2)
                    {
                        MySound sound = new MySound();
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(R.raw.train_speak5);
                        // Fills the rest of the guided phase with the pace clip. With train_rate12
                        // and 1 group: 7 + 7 + 20 = 34 s of intro, so 386 s are filled with 56
                        // more clips.
                        sound.addLoop(resSoundId, nTrainCircle * 7 * 60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 2;
                    }
                }
                else
                if (lTimeSpan < nTrainCircle*8*60)
                {//快速呼吸阶段
                    if (runningStatus != 3)
                    {
                        MySound sound = new MySound();
                        sound.add(R.raw.train_speak8);
                        // Fast phase lasts 1 minute per group. With 1 group: speak8 counts 7 s, so
                        // 53 s are filled with 11 train_rate18 clips of 5 s each.
                        sound.addLoop(R.raw.train_rate18, nTrainCircle*60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 3;
                    }
                }
                else
                {//恢复标准频率阶段
                    if (runningStatus != 4)
                    {
                        MySound sound = new MySound();
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(R.raw.train_speak11);
                        // Recovery lasts 7 minutes per group. With train_rate12 and 1 group: five
                        // clips of 7 s plus speak11 at 57 s make 92 s, so 328 s are filled with 47
                        // clips.
                        sound.addLoop(resSoundId, nTrainCircle*7*60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 4;
                    }
                }
                // Re-posts every 100 ms; stop() returns before this line, and a stopped session
                // skips the whole body, so the chain ends.
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    /**
     * Number of x-axis labels; the chart divides the session length in minutes into this many
     * steps.
     */
    private static final int XLABELS = 15;   //X轴刻度数

    /**
     * Live spline of breathing rate over minutes, drawn over a shaded band around the target rate.
     */
    public static class Chart extends GraphicalView
    {
        private TargetBandChart chart = new TargetBandChart();

        /**
         * This same list is handed to the spline series, so adding a point changes what the chart
         * draws.
         */
        private List<PointD> linePoints = new ArrayList<PointD>();   //线性数据源

        /**
         * Top of the y axis in breaths per minute; addChartData keeps it at no more than 60.
         */
        private int nMaxY = 60;
        /**
         * x-axis length in minutes, equal to 15 per group; 15 until setTrainTimeAndStander is
         * called.
         */
        private int nMaxX = XLABELS;
        private int nStander = 12;

        public Chart(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            chartRender();
        }

        /**
         * Rebuilds the axes for a new length and moves the band to the new target.
         */
        public void setTrainTimeAndStander(int trainTime, int nStander)
        {//设置训练的总时(分钟)和标准频率
            nMaxX = trainTime;
            this.nStander = nStander;
            chartRender();
            invalidate();
        }

        /**
         * Returns the rate actually plotted, or -1 for a negative input or a time past nMaxX
         * minutes.
         */
        public double addChartData(double dRate, long tvRelative)
        {
            if (dRate < 0 || tvRelative < 0)
                return -1;
            // Milliseconds to minutes; for example 90,000 ms becomes x = 1.5.
            double x = tvRelative / 1000.0 / 60.0;
            if (x > nMaxX)
                return -1;
            int count = linePoints.size();
            if (count > 0)
            {//确保不跳变
                double dAvg = 0;
                int j = 0;
                for (int i = count-1; i >= 0 && j < 3; --i,j++)
                {
                    PointD pt = linePoints.get(i);
                    dAvg += pt.y;
                }
                if (j > 0)
                {
                    double dMean = dAvg / j;
                    if (dRate > 1.2 * dMean || dRate < 0.8 * dMean)
                    {//跳变处理，取最近数据与本次数据的均值
                        dRate = (dAvg + dRate) / (j + 1);
                    }
                }
            }
            // Raising by 10, rounding up to a multiple of 10 and capping at 60 together keep the
            // axis top at no more than 60.
            if (dRate > nMaxY)
            {
                nMaxY += 10;
            }
            if ((nMaxY % 10) > 0)
            {
                nMaxY = nMaxY + 10 - (nMaxY % 10);
            }
            if (nMaxY > 60)
            {
                nMaxY = 60;
            }
            PointD pt = new PointD(x, dRate);
            linePoints.add(pt);
            chartRender();
            invalidate();
            return dRate;
        }

        public void clearChartData()
        {
            // Also resets nMaxY so a new session starts with a 60-per-minute axis.
            linePoints.clear();
            nMaxY = 60;
            chartRender();
            invalidate();
        }

        @Override
        public void render(Canvas canvas)
        {
            try
            {
                // Drawing errors are printed and swallowed, so a chart failure does not break the
                // view's draw.
                chart.render(canvas);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // Keeps the chart's drawing area matched to the view's size in pixels.
            chart.setChartRange(w, h);
        }

        private void chartRender()
        {
            try
            {
                //设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
                chart.setPadding(DensityUtil.dip2px(getContext(), 1), DensityUtil.dip2px(getContext(), 10),
                        DensityUtil.dip2px(getContext(), 1), DensityUtil.dip2px(getContext(), 30));
                chart.disableHighPrecision();
                chart.getPlotLegend().hide();
                chart.setAxesClosed(false);

                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);

                chart.getDataAxis().setAxisMax(nMaxY);
                chart.getDataAxis().setAxisMin(0);
                chart.getDataAxis().setAxisSteps(10);
                chart.getDataAxis().setHorizontalTickAlign(Paint.Align.RIGHT);    //数据轴刻度文字的对齐排列方式
                chart.getDataAxis().hideAxisLabels();
                chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack()
                {
                    @Override
                    public String textFormatter(String value)
                    {
                        double val = Double.valueOf(value);
                        return String.format("%d",(int)val);
                    }
                });

                //--标签轴
                ArrayList<String> labels = new ArrayList<String>();
                // Labels are nMaxX·i/15 in integer division; for 30 minutes they read 2, 4, … 30,
                // exact because nMaxX is a multiple of 15.
                for (int i = 1; i <= XLABELS; i++)
                {
                    labels.add(String.valueOf(nMaxX * i / XLABELS));
                }
                chart.setCategoryAxisMax(nMaxX);
                chart.setCategoryAxisMin(0);
                chart.setCategories(labels);

                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), 10));
                chart.getCategoryAxis().getTickLabelPaint().setColor(getResources().getColor(R.color.gray));
                chart.getCategoryAxis().getTickLabelPaint().setTextAlign(Paint.Align.CENTER);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));

                //数据源
                LinkedList<SplineData> chartData = new LinkedList<SplineData>();
                // The series references linePoints directly, so later additions appear after the
                // next render.
                SplineData series = new SplineData("呼吸频率曲线", linePoints, Color.rgb(255, 0, 0));
                series.setDotRadius(2);
                series.getLinePaint().setStrokeWidth(1);
                series.getLinePaint().setColor(Color.argb(100,35,35,35));
                chartData.add(series);
                chart.setDataSource(chartData);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Spline chart that draws the target band before the curve.
         */
        private class TargetBandChart extends SplineChart
        {
            public TargetBandChart()
            {
                super();
                mXCoordFirstTickmarksBegin = true;
                mBarCenterStyle = XEnum.BarCenterStyle.SPACE;
            }

            /**
             * Shades nStander ± StanderRange across the full x range, draws a line at nStander and
             * writes its value 25 dp left of the axis.
             */
            protected void drawClipPlot(Canvas canvas)
            {
                float X1 = chart.getLnXValPosition(0, nMaxX, 0.0);
                float Y = chart.getVPValPosition(nStander);
                float X2 = chart.getLnXValPosition(nMaxX, nMaxX, 0.0);
                float Y1 = chart.getVPValPosition(nStander + StanderRange);
                float Y2 = chart.getVPValPosition(nStander - StanderRange);
                Paint paint = chart.getBackgroundPaint();
                paint.setTextSize(DensityUtil.dip2px(getContext(), 10));
                paint.setColor(Color.argb(150, 247, 191, 66));
                canvas.drawRect(X1, Y1, X2, Y2, paint);
                paint.setColor(Color.rgb(67, 184, 4));
                canvas.drawLine(X1, Y, X2, Y, paint);
                canvas.drawText(String.valueOf(nStander), X1-DensityUtil.dip2px(getContext(), 25), Y, paint);
                // The band is painted first so the breathing curve is drawn over it.
                super.drawClipPlot(canvas);
            }
        }
    }

    /**
     * Builds the stored record; it needs tvStart and tvStop set and breaths non-empty.
     */
    private SmartBeltDatabase.Training getResult()
    {
        SmartBeltDatabase.Training record = new SmartBeltDatabase.Training();
        record.StanderRate = nStander;
        // Duration is in whole seconds.
        record.Duration = (tvStop - tvStart) / 1000;
        getAveRatePerMin(record);
        record.TimeToPass = getTimeToPass();
        record.PassPercent = getPassPercent();
        for (int i = 0; i < breaths.size(); i++)
        {
            BreathNode breath = breaths.get(i);
            // The first breath sets both maximums; later breaths replace them only when longer.
            // Values are cut to whole seconds.
            if (i == 0 || breath.dExspiratoryTime > record.LongestExhale)
                record.LongestExhale = (long)breath.dExspiratoryTime;
            if (i == 0 || breath.dInspiratoryTime > record.LongestInhale)
                record.LongestInhale = (long)breath.dInspiratoryTime;
            record.AveRate += breath.dInstantFreq;
        }
        // Mean of all accepted rates; breaths is non-empty because stop() checks it before
        // calling.
        record.AveRate /= breaths.size();
        return record;
    }

    /**
     * Splits the planned session into 15 equal parts of nTrainCircle minutes each. With 2 groups,
     * part 3 covers 6 to 8 minutes after tvStart; breaths after the planned end fall in no part.
     */
    private void getAveRatePerMin(SmartBeltDatabase.Training record)
    {//将训练时长分为15段，计算每段的平均呼吸频率
        for (int n = 0; n < 15; n++)
        {
            double dTotal = 0;
            long   lCount = 0;
            long   lper = nTrainCircle*60000;
            long   lmin = n * lper;
            long   lmax = lmin + lper;
            for (int i = 0; i < breaths.size(); i++)
            {
                BreathNode breath = breaths.get(i);
                long tvRelative = breath.time - tvStart;
                if (tvRelative >= lmin && tvRelative < lmax)
                {
                    dTotal += breath.dInstantFreq;
                    lCount++;
                }
            }
            if (lCount > 0)
            {
                record.Rates.add(dTotal / lCount);
            }
            else
            {
                // Parts with no breaths store 0.0, so Rates always gets 15 entries.
                record.Rates.add(0.0);
            }
        }
    }

    /**
     * Time spent breathing inside the target band, as a percentage of total session time. For
     * example, 180 in-band breaths of 5 s each in a 900 s session give 900,000 / 900,000 = 100%.
     */
    private double getPassPercent()
    {//通过百分比
        double dPassPercent = 0;
        long dTrainingTimeTotal = tvStop - tvStart;
        if (dTrainingTimeTotal > 0)
        {
            double dBreathTimeTotal = 0;
            for (int i = 0; i < breaths.size(); i++)
            {
                BreathNode breath = breaths.get(i);
                if (breath.dInstantFreq >= (nStander - StanderRange) && breath.dInstantFreq <= (nStander + StanderRange))
                {
                    dBreathTimeTotal += breath.dExspiratoryTime + breath.dInspiratoryTime;
                }
            }
            // Breath phase times are in seconds, while the session span is in milliseconds.
            dBreathTimeTotal *= 1000;
            dPassPercent = (dBreathTimeTotal / dTrainingTimeTotal) * 100;
        }
        return dPassPercent;
    }

    /**
     * Seconds from tvStart to the first breath whose rate lies within nStander ± StanderRange.
     */
    private long getTimeToPass()
    {//通过时长,从训练开始到出现符合条件的呼吸频率
        long lTimeToPass = 0;
        for (int i = 0; i < breaths.size(); i++)
        {
            BreathNode breath = breaths.get(i);
            if (breath.dInstantFreq >= (nStander - StanderRange) && breath.dInstantFreq <= (nStander + StanderRange))
            {
                lTimeToPass = breath.time - tvStart;
                break;
            }
        }
        // Integer division to whole seconds. A first pass at 95,400 ms gives 95; no pass, or a
        // pass in the first second, gives 0.
        return lTimeToPass / 1000;
    }
}

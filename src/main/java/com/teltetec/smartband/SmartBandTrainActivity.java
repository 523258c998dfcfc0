/*
 * Runs a timed paced-breathing session: the user picks a target rate in breaths per minute and one
 * to four 15-minute rounds, then start() plays intro clips, starts the clock and hands off to a
 * handler that ticks every 100 ms. Each tick moves the session through three timed stages, and
 * each stage queues a voice-cue sequence through MySound. Breath statistics from the band arrive
 * in processBreathStat, are smoothed and plotted by Chart, and are stored in breaths. stop() turns
 * breaths into a Training summary shown in a dialog. The shared field runningStatus gates every
 * step and is read by nearly every method.
 */
package com.teltetec.smartband;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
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
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.R;
import com.teltetec.utils.MediaPlayerMgr;
import com.teltetec.utils.Pop;
import com.teltetec.view.RoundTextView;

import java.text.DecimalFormat;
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

public class SmartBandTrainActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Half-width of the target band around nStander, in breaths per minute; it is also the
     * starting value of nStanderLimit. For nStander 8 the band, the chart shading and the pass
     * checks all span 6 to 10.
     */
    private static final int StanderRange = 2;

    private Chart rateChart;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private ImageView btnStart;
    private TextView trainCircle;
    private TextView breathRate;

    private TextView textTimePlay;
    private TextView textTimeEnd;

    /**
     * Both are epoch milliseconds. tvStart is set only when the intro clips finish, so intro time
     * is not counted; tvStop is set in stop() only when breaths were recorded.
     */
    private long tvStart = 0;
    private long tvStop = 0;

    /**
     * Number of 15-minute rounds, kept between 1 and 4 by setTrainCircle; every stage boundary and
     * the end time scale with it.
     */
    private int nTrainCircle = 1;
    private int nStander = 12;
    /**
     * Target rates below this value are rejected by setCurrentStander and drawn with the "undo"
     * background.
     */
    private int nStanderLimit = StanderRange;

    /**
     * One node per accepted breath in the current session; start() clears it and the result
     * methods read it after stop().
     */
    private ArrayList<BreathNode> breaths = new ArrayList<>();

    /**
     * Raw id of the background track, which also serves as the popup menu item id; 0 means no
     * music.
     */
    private int resMusicId = R.raw.garden_of_peace;
    /**
     * Pacing cue clip that matches nStander; setCurrentStander picks it from its table.
     */
    private int resSoundId = R.raw.train_rate12;

    /**
     * 0 idle, 1 intro clips playing, 2, 3 and 4 for the first, second and final stage. Checks use
     * ">= 1" and ">= 2", so the numeric order of these states matters.
     */
    private int runningStatus = 0;

    /**
     * Every player is registered here so releaseAll() in start(), stop() and onDestroy() stops
     * both music and cues.
     */
    private MediaPlayerMgr mediaPlayerMgr;
    private MediaPlayer music;

    /**
     * Preference counter for how many sessions have played the first intro clip; it stops rising
     * at 2.
     */
    private static final String KEY_TRAINING_BRIEF = "training_brief";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_train);
        initViews();
    }

    private void initViews()
    {
        this.findViewById(R.id.sidebar).setOnClickListener(this);
        this.findViewById(R.id.start).setOnClickListener(this);
        this.findViewById(R.id.btn_add).setOnClickListener(this);
        this.findViewById(R.id.btn_minus).setOnClickListener(this);
        this.findViewById(R.id.btn_music).setOnClickListener(this);
        this.findViewById(R.id.stander12).setOnClickListener(this);
        this.findViewById(R.id.stander8).setOnClickListener(this);
        this.findViewById(R.id.stander6).setOnClickListener(this);
        this.findViewById(R.id.stander5).setOnClickListener(this);
        this.findViewById(R.id.stander4).setOnClickListener(this);
        this.findViewById(R.id.stander3).setOnClickListener(this);
        this.findViewById(R.id.stander2).setOnClickListener(this);

        mediaPlayerMgr = new MediaPlayerMgr(this);
        btnStart = (ImageView)this.findViewById(R.id.start);
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        seekBar = (SeekBar)this.findViewById(R.id.seekBar);
        rateChart = (Chart)this.findViewById(R.id.breathwave);
        textTimePlay = (TextView)this.findViewById(R.id.textTimePlay);
        textTimeEnd = (TextView)this.findViewById(R.id.textTimeEnd);
        trainCircle = (TextView)this.findViewById(R.id.trainCircle);
        breathRate = (TextView)this.findViewById(R.id.breathRate);

        // "N" is a placeholder until the first breath is accepted.
        breathRate.setText("N");

        // setCurrentStander also calls setTrainCircle, so the chart receives the target before the
        // round count is set here.
        this.setCurrentStander(8);
        this.setTrainCircle(1);

        // The seek bar only shows elapsed seconds; disabling it stops the user from dragging it.
        seekBar.setEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sidebar:
                this.onBackPressed();
                break;
            case R.id.stander12:
                setCurrentStander(12);
                break;
            case R.id.stander8:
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
            // During the intro (status 1) Start stops at once. Once a stage is running, it asks
            // for confirmation first.
            case R.id.start:
                if(runningStatus == 0)
                    start();
                else if(runningStatus == 1)
                    stop();
                else
                {
                    Pop.showAlert(this, "训练未完成，确认要停止吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stop();
                        }
                    });
                }
                break;
            case R.id.btn_minus:
                setTrainCircle(nTrainCircle-1);
                break;
            case R.id.btn_add:
                setTrainCircle(nTrainCircle+1);
                break;
            case R.id.btn_music:
                // Each menu item id is a raw resource id, so the clicked id can be stored directly
                // as resMusicId; the current track is shown checked.
                PopupMenu popup = new PopupMenu(this, v);
                Menu menu = popup.getMenu();
                menu.add(Menu.NONE, R.raw.moon_temple, 0, "MOON Temple").setCheckable(true).setChecked(resMusicId== R.raw.moon_temple);
                menu.add(Menu.NONE, R.raw.journey_through_time, 1, "Journey Through Time").setCheckable(true).setChecked(resMusicId== R.raw.journey_through_time);
                menu.add(Menu.NONE, R.raw.quest_for_horizons, 2, "Quest For Horizons").setCheckable(true).setChecked(resMusicId== R.raw.quest_for_horizons);
                menu.add(Menu.NONE, R.raw.brainwave, 3, "α Brainwave Music").setCheckable(true).setChecked(resMusicId== R.raw.brainwave);
                menu.add(Menu.NONE, R.raw.garden_of_peace, 4, "Garden of Peace").setCheckable(true).setChecked(resMusicId== R.raw.garden_of_peace);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Picking the checked track turns music off. Picking another track only
                        // records it while idle or in the intro, where start()'s completion hook
                        // creates the player; during a stage it replaces the playing track at
                        // once.
                        if (resMusicId == item.getItemId()) {
                            mediaPlayerMgr.release(music);
                            resMusicId = 0;
                            music = null;
                        } else {
                            resMusicId = item.getItemId();
                            if (runningStatus >= 2)
                            {
                                mediaPlayerMgr.release(music);
                                music = MediaPlayer.create(SmartBandTrainActivity.this, resMusicId);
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
            default:
                break;
        }
    }

    private void start()
    {
        // Guards against a second start while a session is already active.
        if(runningStatus == 0)
        {
            runningStatus = 1;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

            // The spinner stays up until processBandData sees the first band sample.
            progressBar.setVisibility(View.VISIBLE);
            breathRate.setVisibility(View.INVISIBLE);

            btnStart.setImageResource(R.drawable.train_stop);

            breathRate.setText("N");
            seekBar.setProgress(0);

            // Clears the previous session's breaths, curve and clock text before the new run.
            breaths.clear();
            rateChart.clearChartData();
            textTimePlay.setText("00:00");

            mediaPlayerMgr.releaseAll();

            // brief1 plays only while the counter is below 2, so it is heard in the first two
            // sessions. The counter is raised in the completion hook, not here.
            final int count = PreferencesUtils.getInt(this, KEY_TRAINING_BRIEF, 0);
            MySound sound = new MySound()
            {
                @Override
                public void onCompletion()
                {
                    // Runs when play() finds the queue empty or the session no longer active
                    // (runningStatus 0).
                    if(count < 2)
                        PreferencesUtils.putInt(SmartBandTrainActivity.this, KEY_TRAINING_BRIEF, count + 1);
                    // The session clock starts only here, after the intro, so handler times and
                    // breath times are measured from this point.
                    tvStart = System.currentTimeMillis();
                    if(resMusicId != 0)
                    {
                        music = MediaPlayer.create(SmartBandTrainActivity.this, resMusicId);
                        // Music plays at half volume underneath the cues.
                        music.setVolume(0.5f, 0.5f);
                        music.setLooping(true);
                        mediaPlayerMgr.add(music);
                        music.start();
                    }
                    else
                        music = null;
                    // The first tick; the handler then reposts itself.
                    handler.sendEmptyMessage(0);
                }
            };
            if(count < 2) sound.add(R.raw.train_brief1);
            sound.add(R.raw.train_brief2);
            sound.play();
        }
    }

    private void stop()
    {
        btnStart.setImageResource(R.drawable.train_start);

        progressBar.setVisibility(View.INVISIBLE);
        mediaPlayerMgr.releaseAll();
        // Resetting to 0 ends the handler loop and makes any MySound chain fall through to
        // onCompletion on its next play().
        runningStatus = 0;
        handler.removeMessages(0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The summary is shown only when at least one breath was recorded; this also keeps
        // getResult from dividing AveRate by zero.
        if(breaths.size() > 0)
        {
            tvStop = System.currentTimeMillis();

            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.smartband_train_dialog, null);
            Training record = getResult();

            final Dialog alertDialog = Pop.showDialog(this, layout, false);
            ((TextView)layout.findViewById(R.id.aveRate)).setText(new DecimalFormat("#0").format(record.AveRate)+" 次/分钟");
            layout.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons save the result through the inherited bandMain; only the back
                    // button also closes the activity.
                    bandMain.controlView.saveBreathResult(true);
                    alertDialog.dismiss();
                }
            });
            layout.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bandMain.controlView.saveBreathResult(true);
                    alertDialog.dismiss();
                    finish();
                }
            });
        }
    }

    private void setCurrentStander(int stander)
    {
        // Targets below the limit, and any change while a session or intro is running, are
        // ignored.
        if(stander < nStanderLimit) return;
        if(runningStatus != 0) return;

        // Flat table of triples: target rate, its button id and its cue clip.
        int[] arr = {
            12,R.id.stander12,R.raw.train_rate12,
            8,R.id.stander8,R.raw.train_rate8,
            6,R.id.stander6,R.raw.train_rate6,
            5,R.id.stander5,R.raw.train_rate5,
            4,R.id.stander4,R.raw.train_rate4,
            3,R.id.stander3,R.raw.train_rate3,
            2,R.id.stander2,R.raw.train_rate2};

        for(int i=0; i < arr.length; i+=3)
        {
            RoundTextView v = (RoundTextView)findViewById(arr[i+1]);

            int bg,color;
            int size = DensityUtil.dip2px(this, 35);
            // The chosen button grows from 35 dp to 45 dp and gets the "do" background, and its
            // clip becomes resSoundId.
            if(arr[i] == stander)
            {
                bg = R.drawable.train_level_do;
                color = R.color.caption_back;
                size = DensityUtil.dip2px(this, 45);
                resSoundId = arr[i+2];
            }
            else if(arr[i] >= nStanderLimit)
            {
                bg = R.color.caption_back;
                color = R.color.white;
            }
            else
            {
                bg = R.drawable.train_level_undo;
                color = R.color.white;
            }

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = size;
            params.height = size;
            v.setLayoutParams(params);
            v.setBackgroundResource(bg);
            v.setTextColor(getResources().getColor(color));
        }
        // setTrainCircle is called again with the unchanged round count so the chart receives the
        // new target.
        this.nStander = stander;
        setTrainCircle(nTrainCircle);
    }

    private void setTrainCircle(int nTrainCircle)
    {
        // The round count can still change during the intro (status 1), but not once a stage has
        // begun.
        if(runningStatus >= 2) return;
        // Values outside 1 to 4 are ignored, so pressing minus at 1 or plus at 4 does nothing.
        if(nTrainCircle > 4 || nTrainCircle < 1) return;
        this.nTrainCircle = nTrainCircle;
        this.trainCircle.setText(String.valueOf(nTrainCircle));
        // For 3 rounds the end label reads "45:00" and the seek bar's maximum is 2700 seconds.
        this.textTimeEnd.setText(String.format("%02d:00", nTrainCircle*15));
        this.seekBar.setMax(nTrainCircle*15*60);//1个轮次为15分钟
        this.rateChart.setTrainTimeAndStander(nTrainCircle*15, nStander);
    }

    @Override
    public void processBandData(BandDataNode data)
    {
        // Only the first sample after start matters, while no breath is stored yet: it swaps the
        // spinner for the rate text.
        if(runningStatus >= 1 && breaths.isEmpty())
        {
            progressBar.setVisibility(View.INVISIBLE);
            breathRate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void processBreathStat(ProcessModule.SmartBelt_TSBreathStats stat)
    {
        // Stats count only once a stage runs (status 2 or more); rates of 60 or more, or below 0,
        // are dropped.
        if(runningStatus >= 2 && !(stat.dInstantFreq >= 60) && !(stat.dInstantFreq < 0))
        {
            long tvCurrent = System.currentTimeMillis();
            long tvRelative = tvCurrent - tvStart;

            // Returns the smoothed rate, or -1 when the point falls past the chart's time axis.
            // Only positive values are stored, so a rate of 0 is plotted but not kept.
            double dFreq = rateChart.addChartData(stat.dInstantFreq, tvRelative);
            if(dFreq > 0)
            {
                BreathNode breath = new BreathNode();
                breath.dExspiratoryTime = stat.dExspiratoryTime;
                breath.dInspiratoryTime = stat.dInspiratoryTime;
                breath.dInstantFreq = dFreq;
                // Absolute time is stored; the result methods subtract tvStart.
                breath.time = tvCurrent;
                breaths.add(breath);

                breathRate.setText(new DecimalFormat("#0").format(breath.dInstantFreq));
            }
        }
    }

    /**
     * Drives the session clock: the first message is sent when the intro clips finish, then it
     * reposts itself every 100 ms while runningStatus > 0. stop() sets the status to 0 and drops
     * the pending message, so the loop ends.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(runningStatus > 0)
            {
                long lTimeCur = System.currentTimeMillis();
                // Whole seconds since the clock started; it feeds both the display and the stage
                // choice.
                long lTimeSpan = (lTimeCur - tvStart) / 1000;

                seekBar.setProgress((int) lTimeSpan);
                textTimePlay.setText(String.format("%02d:%02d", (lTimeSpan / 60), (lTimeSpan % 60)));

                // The session ends after nTrainCircle*15 minutes, e.g. 1800 s for 2 rounds.
                if(lTimeSpan >= nTrainCircle*15*60)
                {
                    stop();
                    return;
                }
                else if(lTimeSpan < nTrainCircle*7*60) //first stage
                {
                    // runningStatus records which stage's sequence is already queued, so each
                    // stage builds its sound queue only once.
                    if(runningStatus != 2)
                    {
                        MySound sound = new MySound();
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(R.raw.train_speak5);
                        // Fills the rest of the stage with the pacing cue. For target 8 with 1
                        // round: two cues at 9 s plus speak5 at 20 s make 38 s, so 382 s remain
                        // and addLoop adds 43 more cues.
                        sound.addLoop(resSoundId, nTrainCircle*7*60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 2;
                    }
                }
                else if(lTimeSpan < nTrainCircle*8*60) //second stage
                {
                    if(runningStatus != 3)
                    {
                        MySound sound = new MySound();
                        sound.add(R.raw.train_speak8);
                        // With 1 round, speak8 takes 7 s, leaving 53 s, filled with eleven
                        // 5-second rate18 cues.
                        sound.addLoop(R.raw.train_rate18, nTrainCircle*60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 3;
                    }
                }
                else //final stage
                {
                    if(runningStatus != 4)
                    {
                        MySound sound = new MySound();
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(resSoundId);
                        sound.add(R.raw.train_speak11);
                        // Five pacing cues and speak11 (57 s) come first, then the cue repeats to
                        // fill the same budget as the first stage.
                        sound.addLoop(resSoundId, nTrainCircle*7*60 - sound.getTotalSecondTime());
                        sound.play();
                        runningStatus = 4;
                    }
                }
                // Reposts the tick. The branch that calls stop() returns before this line, so the
                // loop ends there.
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Any non-idle state, the intro included, asks for confirmation before stopping and
        // closing.
        if(runningStatus != 0)
        {
            Pop.showAlert(this, "训练未结束，确定要离开吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();
                    finish();
                }
            });
        }
        else
            finish();
    }

    @Override
    protected void onDestroy()
    {
        // Drops pending ticks and releases all players so nothing fires after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        mediaPlayerMgr.releaseAll();
        super.onDestroy();
    }

    /**
     * Plots breath rate (y, breaths per minute) against session minutes (x), drawn over a shaded
     * target band.
     */
    public static class Chart extends GraphicalView {
        private TargetBandChart chart = new TargetBandChart();
        private List<PointD> linePoints = new ArrayList<>();
        /**
         * Top of the y axis. addChartData rounds it to a multiple of 10 and caps it at 60;
         * clearChartData resets it to 60.
         */
        private int nMaxY = 60;
        /**
         * Length of the x axis in minutes; it is the total session length set by
         * setTrainTimeAndStander.
         */
        private int nMaxX = 15;
        private int nStander = 12;

        public Chart(Context context, AttributeSet attrs) {
            super(context, attrs);
            chartRender();
        }

        /**
         * Every setting change rebuilds the whole chart configuration and then redraws.
         */
        public void setTrainTimeAndStander(int trainTime, int nStander)
        {
            this.nMaxX = trainTime;
            this.nStander = nStander;
            chartRender();
            invalidate();
        }

        public double addChartData(double dRate, long tvRelative)
        {
            // Negative rates or times are rejected with -1 and nothing is plotted.
            if(dRate < 0 || tvRelative < 0)
            {
                dRate = -1;
            }
            else
            {
                // Converts milliseconds to minutes, e.g. 90000 ms gives x = 1.5.
                double x = tvRelative / 1000. / 60.;
                // Points past the end of the x axis are rejected, which also rejects them for
                // breaths.
                if(x > nMaxX)
                    dRate = -1;
                else
                {
                    int count = linePoints.size();
                    if(count > 0)
                    {
                        // smooth outliers against the last (up to) 3 points
                        double dAvg = 0;
                        int j = 0;
                        for(int i = count-1; i >= 0 && j < 3; i--, j++)
                        {
                            PointD pt = linePoints.get(i);
                            dAvg += pt.y;
                        }
                        if(j > 0)
                        {
                            // Example: the last three stored values are 8, 8, 8, so the average is
                            // 8. A new 12 exceeds 9.6 and becomes (24+12)/4 = 9; a value within
                            // ±20% is kept as is. Past values are already smoothed.
                            double d = dAvg / j;
                            if(dRate > 1.2*d || dRate < 0.8*d)
                                dRate = (dAvg + dRate) / (j + 1);
                        }
                    }

                    // Example: with nMaxY 60 and a rate of 65 the ceiling goes to 70, stays 70
                    // after rounding, then is capped back to 60.
                    if(dRate > nMaxY) nMaxY += 10;
                    if(nMaxY % 10 > 0) nMaxY = nMaxY - (nMaxY % 10) + 10;
                    if(nMaxY > 60) nMaxY = 60;

                    PointD pt = new PointD(x, dRate);
                    linePoints.add(pt);
                    // chartRender is called on every add so the series is built again from
                    // linePoints.
                    chartRender();
                    invalidate();
                }
            }
            return  dRate;
        }

        public void clearChartData()
        {
            linePoints.clear();
            // Restores the y ceiling for a new session.
            nMaxY = 60;
            chartRender();
            invalidate();
        }

        @Override
        public void render(Canvas canvas) {
            // Draw failures are printed rather than thrown, so a chart error does not crash the
            // screen.
            try {
                chart.render(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Gives the chart its pixel size, which the position lookups in drawClipPlot depend
            // on.
            chart.setChartRange(w, h);
        }

        /**
         * Applies the full chart configuration each time; it is called from the constructor and
         * after every data or setting change.
         */
        private void chartRender() {
            try {
                //设置绘图区默认缩进
                chart.setPadding(DensityUtil.dip2px(getContext(), 1),
                        DensityUtil.dip2px(getContext(), 10), DensityUtil.dip2px(getContext(), 1),
                        DensityUtil.dip2px(getContext(), 30));
                chart.disableHighPrecision();

                // 图例
                chart.getPlotLegend().hide();

                // 数据轴
                chart.setAxesClosed(false);
                chart.getDataAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getDataAxis().getAxisPaint().setStrokeWidth(1);
                chart.getDataAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), (float) 10));
                chart.getDataAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getDataAxis().setAxisMax(nMaxY);
                chart.getDataAxis().setAxisMin(0);
                chart.getDataAxis().setAxisSteps(10);
                chart.getDataAxis().setHorizontalTickAlign(Paint.Align.RIGHT);
                chart.getDataAxis().hideAxisLabels();
                chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                    @Override
                    public String textFormatter(String value) {
                        double val = Double.valueOf(value);
                        return String.format("%d", (int) val);
                    }
                });

                // 标签轴
                ArrayList<String> labels = new ArrayList<String>();
                // Fifteen labels from integer division: nMaxX 30 gives 2, 4, … 30 and nMaxX 15
                // gives 1 to 15.
                for (int i = 1; i <= 15; i++)
                    labels.add(String.valueOf(nMaxX * i / 15));
                chart.setCategoryAxisMax(nMaxX);
                chart.setCategoryAxisMin(0);
                chart.setCategories(labels);
                chart.getCategoryAxis().getAxisPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickMarksPaint().setStrokeWidth(1);
                chart.getCategoryAxis().getTickLabelPaint().setTextSize(DensityUtil.dip2px(getContext(), (float) 10));
                chart.getCategoryAxis().getTickLabelPaint().setColor(getResources().getColor(R.color.gray));
                chart.getCategoryAxis().getTickLabelPaint().setTextAlign(Paint.Align.CENTER);
                chart.getCategoryAxis().getAxisPaint().setColor(Color.rgb(127, 204, 204));
                chart.getCategoryAxis().getTickMarksPaint().setColor(Color.rgb(127, 204, 204));

                // 线1的数据源
                LinkedList<SplineData> chartData = new LinkedList<SplineData>();
                SplineData series = new SplineData("呼吸频率曲线", linePoints, Color.rgb(255, 0, 0));
                series.setDotRadius(2);
                series.getLinePaint().setStrokeWidth(1);
                series.getLinePaint().setColor(Color.argb(100, 35, 35, 35));
                chartData.add(series);

                // 把线1数据集添加到气泡图表
                chart.setDataSource(chartData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class TargetBandChart extends SplineChart {
            public TargetBandChart() {
                mXCoordFirstTickmarksBegin = true;
                mBarCenterStyle = XEnum.BarCenterStyle.SPACE;
            }

            // draws the target band and the standard line behind the curve
            @Override
            protected void drawClipPlot(Canvas canvas)
            {
                // Pixel x for minute 0 and minute nMaxX, and pixel y for the target and the band
                // edges. For target 12 the band spans 10 to 14.
                float X1 = chart.getLnXValPosition(0, nMaxX, 0);
                float X2 = chart.getLnXValPosition(nMaxX, nMaxX, 0);
                float Y = chart.getVPValPosition(nStander);
                float Y1 = chart.getVPValPosition(nStander+StanderRange);
                float Y2 = chart.getVPValPosition(nStander-StanderRange);

                Paint paint = chart.getBackgroundPaint();
                paint.setTextSize(DensityUtil.dip2px(getContext(), (float) 10));
                paint.setColor(Color.argb(150, 247, 191, 66));
                canvas.drawRect(X1, Y1, X2, Y2, paint);

                paint.setColor(Color.rgb(67, 184, 4));
                canvas.drawLine(X1, Y, X2, Y, paint);
                // The target value is written 25 dp left of the plot, level with the green target
                // line.
                canvas.drawText(String.valueOf(nStander), X1 - DensityUtil.dip2px(getContext(), 25), Y, paint);
                // The parent draws last so the curve sits on top of the band.
                super.drawClipPlot(canvas);
            }
        }
    }

    /**
     * The expiratory and inspiratory times are treated as seconds: getPassPercent scales them by
     * 1000 and compares them with milliseconds.
     */
    private class BreathNode {
        double dExspiratoryTime, dInspiratoryTime, dInstantFreq;
        long time;
    }

    /**
     * Session summary. Duration and TimeToPass are in seconds, PassPercent is a percentage, and
     * Rates holds 15 slice averages.
     */
    public static class Training {
        public long StanderRate = 12;
        public long Duration;
        public long LongestExhale;
        public long LongestInhale;
        public long TimeToPass;
        public double AveRate;
        public double PassPercent;
        public ArrayList<Double> Rates = new ArrayList<Double>();
    }

    /**
     * Splits the session into 15 slices of nTrainCircle minutes each and averages the rate in each
     * slice, storing 0 for an empty one. With 2 rounds each slice is 120000 ms, so a breath at 250
     * s falls in slice 2.
     */
    private void getAveRatePerMin(Training record)
    {
        final int n15Mins = 15;
        for(int n = 0; n < n15Mins; n++)
        {
            double dTotal = 0;
            long   lCount = 0;
            long   lper = nTrainCircle*60*1000;
            long   lmin = n * lper,
                    lmax = lmin + lper;
            for(BreathNode breath : breaths)
            {
                long tvRelative = breath.time - tvStart;
                if(tvRelative >= lmin && tvRelative < lmax)
                {
                    dTotal += breath.dInstantFreq;
                    lCount++;
                }
            }
            if (lCount > 0)
                record.Rates.add(dTotal / lCount);
            else
                record.Rates.add(0.);
        }
    }

    /**
     * Share of wall time spent in breaths whose rate lies inside the band. Example: 600 s of
     * in-band breath time over 900000 ms gives 66.7%. A zero or negative span returns 0.
     */
    private double getPassPercent()
    {
        double dPassPercent = 0;
        double dBreathTimeTotal = 0;
        long   dTrainingTimeTotal = (tvStop - tvStart);

        if(dTrainingTimeTotal > 0)
        {
            for (BreathNode breath : breaths)
            {
                if (breath.dInstantFreq >= (nStander - StanderRange) && breath.dInstantFreq <= (nStander + StanderRange))
                    dBreathTimeTotal += breath.dExspiratoryTime + breath.dInspiratoryTime;
            }
            dBreathTimeTotal *= 1000;
            dPassPercent = dBreathTimeTotal / dTrainingTimeTotal * 100.0;
        }
        return dPassPercent;
    }

    /**
     * Seconds from clock start to the first in-band breath; 0 when none qualifies, the same value
     * as an immediate pass.
     */
    private long getTimeToPass()
    {
        long lTimeToPass = 0;
        for(BreathNode breath : breaths)
        {
            if (breath.dInstantFreq >= (nStander - StanderRange) && breath.dInstantFreq <= (nStander + StanderRange))
            {
                lTimeToPass = breath.time - tvStart;
                break;
            }
        }
        return lTimeToPass/1000;
    }

    /**
     * Requires at least one breath, which stop() checks. The i == 0 tests seed the maxima with the
     * first breath. The longest times are cast to long, dropping the fraction, e.g. 4.8 s becomes
     * 4.
     */
    private Training getResult() {
        Training record = new Training();
        record.StanderRate = nStander;
        record.Duration = (tvStop - tvStart) / 1000;
        getAveRatePerMin(record);
        record.TimeToPass = getTimeToPass();
        record.PassPercent = getPassPercent();
        for(int i = 0; i < breaths.size(); i++)
        {
            BreathNode breath = breaths.get(i);
            if(i == 0 || breath.dExspiratoryTime > record.LongestExhale)
                record.LongestExhale = (long) breath.dExspiratoryTime;
            if(i == 0 || breath.dInspiratoryTime > record.LongestInhale)
                record.LongestInhale = (long) breath.dInspiratoryTime;
            record.AveRate += breath.dInstantFreq;
        }
        // Mean of the smoothed rates stored for each breath.
        record.AveRate /= breaths.size();
        return record;
    }

    /**
     * Queue of raw clips played back to back. Each clip's completion calls play() for the next
     * one; when the queue is empty or the session has stopped, the onCompletion hook runs instead.
     */
    private class MySound
    {
        private MediaPlayer sound;
        private LinkedList<Integer> sounds = new LinkedList<>();

        public void add(int resId)
        {
            sounds.add(resId);
        }

        /**
         * Appends the clip once for every resLen seconds of nTotalSeconds, rounding up. Nothing is
         * added when the budget is no longer than one clip.
         */
        public void addLoop(int resId, int nTotalSeconds)
        {
            int resLen = getRateSoundLen(resId);
            if(nTotalSeconds > resLen)
                for (int i = 0; i < nTotalSeconds; i += resLen)
                    add(resId);
        }

        /**
         * An estimate from the length table, not measured playback time.
         */
        public int getTotalSecondTime()
        {
            int totalSecond = 0;
            for(Integer resId : sounds)
                totalSecond += getRateSoundLen(resId);
            return totalSecond;
        }

        public void play()
        {
            if(runningStatus > 0 && sounds.isEmpty() == false)
            {
                // Releases this queue's previous player before creating the next one. Registering
                // it lets stop() halt it through releaseAll.
                mediaPlayerMgr.release(sound);
                sound = MediaPlayer.create(SmartBandTrainActivity.this, sounds.getFirst());
                sound.setVolume(2,2);
                mediaPlayerMgr.add(sound);
                sounds.removeFirst();
                sound.start();
                // The completion listener chains to the next clip in the queue.
                sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        play();
                    }
                });
            }
            else
                onCompletion();
        }

        /**
         * Does nothing by default; start() overrides it to start the clock once the intro
         * finishes.
         */
        public void onCompletion()
        {

        }

        /**
         * Table of clip id and length in seconds. Two seconds are added as a gap, so train_rate12
         * counts as 7; unknown ids count as 5.
         */
        private int getRateSoundLen(int resId)
        {
            final int[] arr = {
                R.raw.train_rate18,3,
                R.raw.train_rate12,5,
                R.raw.train_rate8,7,
                R.raw.train_rate6,9,
                R.raw.train_rate5,12,
                R.raw.train_rate4,15,
                R.raw.train_rate3,19,
                R.raw.train_rate2,29,
                R.raw.train_speak5,18,
                R.raw.train_speak8,5,
                R.raw.train_speak11,55,};

            for(int i = 0; i < arr.length; i += 2)
            {
                if (arr[i] == resId)
                    return arr[i + 1] + 2;
            }
            return 5;
        }
    }
}

/*
 * Shows the age-analysis page: a bar chart of one average value per age bucket plus a total text.
 * updateUi reads the serialized cache file when there is no network, or when the last request is
 * under a minute old and the cache reads back. Otherwise it fetches from the smartman service and
 * rewrites the cache. Either path fills chartData and textTotalHardAvgTime and posts LOAD_SUCCESS
 * or LOAD_FAIL to handler, and handleMessage then updates the views. The loading flag stops a
 * second fetch from starting while one is pending.
 */
package com.teltetec.smartman;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class SManAge extends SManBase {
    private final static String TAG = SManAge.class.getSimpleName();
    private static final int LOAD_SUCCESS = 0;
    private static final int LOAD_FAIL = 1;
    private SManAgeChartView chartView;
    private TextView textView;
    private boolean loading = false;
    private List<Double> chartData = new ArrayList<>();
    private String textTotalHardAvgTime;
    /**
     * Time of the last request that returned a response. At 0 the elapsed time is far above a
     * minute, so the first call with network always fetches.
     */
    private long lastReqNetTime = 0;
    private File file;

    public SManAge(SManMain sManMain, Context context) {
        super(sManMain, context);
        file = new File(AVP.AppSoreDir + "/SmartMan/age.page");
        initViews();
    }

    public void initViews() {
        barTitle.setText(R.string.age_analysis);
        View view = View.inflate(context, R.layout.smartman_age_analysis, pageContent);
        chartView = (SManAgeChartView) view.findViewById(R.id.chart_view);
        textView = (TextView) view.findViewById(R.id.tv_total_duration);
    }

    /**
     * request age analysis data from the cloud, falling back to the local cache
     */
    @Override
    public void updateUi() {
        if (!loading) {
            // Offline, the cache alone decides between success and error, and no request is
            // attempted.
            if (!Util.isNetworkAvailable(context)) {
                UiUtils.showSingleToast(context.getString(R.string.network_unavailable),
                        Toast.LENGTH_SHORT);
                if (loadLocalCache()) {
                    handler.sendEmptyMessage(LOAD_SUCCESS);
                } else {
                    handler.sendEmptyMessage(LOAD_FAIL);
                }
            } else if (System.currentTimeMillis() - lastReqNetTime < 60 * 1000 && loadLocalCache()) {
                    handler.sendEmptyMessage(LOAD_SUCCESS);
            } else {
                showView(ViewType.LOADING);
                // Set before the work is handed over, so a repeat updateUi during the fetch does
                // nothing.
                loading = true;
                getNetData(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Polls login every 500 ms; after the tenth sleep (i = 9), about 5 s,
                            // it gives up with LOAD_FAIL.
                            for (int i = 0; !AVP.isLogin(); ++i) {
                                Thread.sleep(500);
                                if (i >= 9) {
                                    handler.sendEmptyMessage(LOAD_FAIL);
                                    loading = false;
                                    return;
                                }
                            }
                            ACMsg req = new ACMsg();
                            req.setName("AnalySmanMonitorDataWithAge");
                            ACMsg resp = AVP.sendMsg(AVP.smartmanService, req);
                            // A null response posts no message and leaves lastReqNetTime
                            // unchanged.
                            if (resp != null) {
                                List<ACObject> list = resp.get("Datas");
                                // chartData is cleared even when Datas is missing; the page then
                                // shows an empty chart and the cache file is left as it was.
                                chartData.clear();
                                if (list != null) {
                                    for (ACObject obj : list) {
                                        // Each HardAvgTime string must parse as a double; a bad
                                        // one jumps to the catch, which falls back to the cache.
                                        chartData.add(Double.parseDouble(obj.getString("HardAvgTime")));
                                    }
                                    textTotalHardAvgTime = resp.get("TotalHardAvgTime");
                                    Util.saveObjectToFile(new AgePage(chartData, textTotalHardAvgTime), file);
                                }
                                handler.sendEmptyMessage(LOAD_SUCCESS);
                                // Stamped only after a response arrives, so failed attempts never
                                // enable the one-minute cache shortcut.
                                lastReqNetTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (loadLocalCache()) {
                                handler.sendEmptyMessage(LOAD_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(LOAD_FAIL);
                            }
                        }
                        loading = false;
                    }
                });
            }
        }
    }

    /**
     * On success this replaces chartData with the cached list. It returns false when the file is
     * missing or deserializes to null.
     */
    private boolean loadLocalCache() {
        boolean read = false;
        if (file.exists()) {
            AgePage page = (AgePage) Util.getObjectFromFile(file);
            if (page != null) {
                textTotalHardAvgTime = page.totalHardAvgTime;
                chartData = page.chartData;
                read = true;
            }
        }
        return read;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_SUCCESS:
                showView(ViewType.NORMAL);
                // A missing total shows as "0". The data axis tops out at the largest value, or at
                // 10 when the list is empty.
                textView.setText(textTotalHardAvgTime == null ? "0" : textTotalHardAvgTime);
                chartView.setChartData(chartData, getMax(chartData));
                chartView.invalidate();
                break;
            case LOAD_FAIL:
                showView(ViewType.ERROR);
                break;
        }
    }

    /**
     * 获取Collection<T extends Double>中的最大值，集合为空时返回10
     *
     * @param coll
     * @return double
     */
    public double getMax(Collection<Double> coll) {
        double ret = 10;
        try {
            ret = Collections.max(coll).doubleValue();
        } catch (NoSuchElementException e) {
        }
        return ret;
    }

    /**
     * Serialized form of one page written to age.page; loadLocalCache restores both fields
     * together.
     */
    private static class AgePage implements Serializable {
        public List<Double> chartData;
        public String totalHardAvgTime;
        public AgePage(List<Double> chartData, String totalHardAvgTime) {
            this.chartData = chartData;
            this.totalHardAvgTime = totalHardAvgTime;
        }
    }
}

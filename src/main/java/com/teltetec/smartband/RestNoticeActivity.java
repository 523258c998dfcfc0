/*
 * Shows a title-less two-button prompt: the rest button opens SmartBandTrainActivity, and either
 * button then closes the prompt. While it is open it listens for ACTION_DISSMISS_REST_NOTICE, so
 * any component sending that broadcast closes it too.
 */
package com.teltetec.smartband;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.teltetec.aswear.R;

public class RestNoticeActivity extends Activity implements View.OnClickListener {
    public static final String ACTION_DISSMISS_REST_NOTICE = "com.teltetec.smartband.ACTION_DISSMISS_REST_NOTICE";

    private FinishReceiver receiver;

    private class FinishReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACTION_DISSMISS_REST_NOTICE.equals(intent.getAction())){
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smartband_rest_dialog);

        findViewById(R.id.btn_rest).setOnClickListener(this);
        findViewById(R.id.btn_busy).setOnClickListener(this);

        receiver = new FinishReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        this.registerReceiver(receiver, new IntentFilter(ACTION_DISSMISS_REST_NOTICE));
    }

    @Override
    protected void onDestroy(){
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_rest:
                startActivity(new Intent(this, SmartBandTrainActivity.class));
                break;
        }
        // Runs for every click, including the busy button, which has no other effect.
        finish();
    }
}

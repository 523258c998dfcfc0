/*
 * Hosts the main screen: a slide-in menu to the left of a content panel whose center frame shows
 * one child view at a time. On create it sizes both panels from the screen width, binds three
 * background services, initializes Bluetooth, and builds the menu and the product selection view.
 * Static helpers reach the live activity through Instance to swap the center view, slide the menu
 * or log out. The menu slides by animating its negative left margin, and touches or the back key
 * close it before anything else.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.bluetooth.BluetoothBLE;
import com.teltetec.service.DamonService;
import com.teltetec.service.FileSyncService;
import com.teltetec.service.UpgradeService;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.view.DeviceViewMgr;
import com.teltetec.view.ProductSelectView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * Set in onCreate; the static helpers below dereference it, so an activity must have been
     * created first.
     */
    public static MainActivity Instance = null;
    private static ExecutorService threadPool = Executors.newFixedThreadPool(1);
    /**
     * There is one connection per service, since each unbindService call needs the connection its
     * bind used; the callbacks are empty, so binding only keeps the services created.
     */
    private MyServiceConnection damon = new MyServiceConnection();
    private MyServiceConnection filesync = new MyServiceConnection();
    private MyServiceConnection upgrade = new MyServiceConnection();

    private LinearLayout slidMenu;
    private LinearLayout contentPanel;
    private MenuActivity menu;
    private FrameLayout centerView;
    private LinearLayout.LayoutParams menuParams;
    private LinearLayout.LayoutParams contentParams;
    /**
     * Screen size in pixels, filled in onCreate and used for the panel widths and the touch
     * threshold.
     */
    public static Point sizeDisplay = new Point();
    private float xTouchDown = 0;
    private ProductSelectView productSelectView;
    /**
     * Every view ever passed to setCenterView; each one is added to the frame once and afterwards
     * only shown or hidden.
     */
    private List<View> views = new ArrayList<>();
    /**
     * Set only from the exit dialog; it makes onDestroy kill the process.
     */
    private boolean exitApp = false;

    public static void setCenterView(View view){
        // Does nothing until the activity and the frame exist, or when view is null.
        if(null != Instance && null != Instance.centerView && null != view){
            for (View v: Instance.views){
                v.setVisibility(View.INVISIBLE);
            }
            if(!Instance.views.contains(view)){
                Instance.views.add(view);
                Instance.centerView.addView(view);
            }
            view.setVisibility(View.VISIBLE);
            // Showing a new center view also closes the menu.
            showSlidBar(false);
        }
    }

    public static void showSlidBar(boolean show){
        Instance.showSlidMenu(show);
    }

    /**注销并返回登录界面*/
    public static void logout(){
        AVP.UserLogout();
        Intent intent = new Intent(Instance, LoginActivity.class);
        // The flags clear the task so that pressing back on the login screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Instance.finish();
        Instance.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        getWindowManager().getDefaultDisplay().getSize(sizeDisplay);

        /*设置contentview*/
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.activity_main, null);
        setContentView(view);

        slidMenu = (LinearLayout) findViewById(R.id.menu);
        contentPanel = (LinearLayout) findViewById(R.id.content);
        centerView = (FrameLayout) findViewById(R.id.centerView);

        /*调整侧滑菜单、主面板宽度*/
        menuParams = (LinearLayout.LayoutParams)slidMenu.getLayoutParams();
        // The menu takes five sixths of the width, e.g. 1080 - 180 = 900 px, and a left margin of
        // -900 places it fully off screen.
        menuParams.width = sizeDisplay.x - sizeDisplay.x / 6;
        menuParams.leftMargin = -menuParams.width;
        slidMenu.setLayoutParams(menuParams);

        contentParams = (LinearLayout.LayoutParams)contentPanel.getLayoutParams();
        // The content keeps the full screen width whether or not the menu is showing.
        contentParams.width = sizeDisplay.x;
        contentPanel.setLayoutParams(contentParams);

        /*调节子控件高度*/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            slidMenu.setPadding(0, UiUtils.getStatusBarHeight(Instance), 0, 0);
            // With a translucent status bar the layout draws under it, so both panels are padded
            // down by its height.
            contentPanel.setPadding(0, UiUtils.getStatusBarHeight(Instance), 0, 0);
        }

        /*绑定后台服务*/
        bindService(new Intent(this, DamonService.class), damon, BIND_AUTO_CREATE);
        bindService(new Intent(this, FileSyncService.class), filesync, BIND_AUTO_CREATE);
        bindService(new Intent(this, UpgradeService.class), upgrade, BIND_AUTO_CREATE);

        //蓝牙初始化
        BluetoothBLE.init(this);

        /*侧滑菜单布局*/
        menu = new MenuActivity(slidMenu);

        /*产品选择界面*/
        productSelectView = new ProductSelectView();
        productSelectView.create(layoutInflater);
    }

    @Override
    protected void onDestroy() {

        menu.destroyView();
        unbindService(damon);
        unbindService(filesync);
        unbindService(upgrade);
        super.onDestroy();
        //关闭应用
        if(exitApp) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Shows the service's notification once the app has left the foreground; onResume hides it
        // again.
        if(!isAppOnForeground() && null != DamonService.damonService){
            DamonService.damonService.showNotify();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(null != DamonService.damonService){
            DamonService.damonService.hideNotify();
        }

        //蓝牙未开启时请求开启
        if(!BluetoothBLE.Instance.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        /*未绑定设备、切换中心面板为产品选择界面*/
        if(0 >= DeviceViewMgr.getBindCount()){
            // With no bound device, the center frame shows the product selection view.
            setCenterView(productSelectView.mview);
        }
        menu.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**在坐标进行拦截*/
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xTouchDown = event.getX();/*当 侧滑菜单出现，如果点击X轴超过4/5距离时，则隐藏菜单*/
                // With a 1080 px screen the threshold is 1080 - 216 = 864 px; such a down event
                // only closes the menu and is not passed on to the views.
                if(isSlidMenuShowed() && xTouchDown > sizeDisplay.x - sizeDisplay.x / 5){
                    showSlidMenu(false);
                }
                else{
                    super.dispatchTouchEvent(event);
                }
                break;
            default:
                super.dispatchTouchEvent(event);
                break;
        }
        // Returns true for every event, whether or not it was dispatched.
        return true;
    }

    @Override
    public void onBackPressed() {
        if(isSlidMenuShowed()){
            showSlidBar(false);
        }
        else{
            Pop.showAlert(MainActivity.this, getResources().getString(R.string.exit_notify), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the service reference stops onStop, which still runs during finish,
                    // from showing the notification.
                    DamonService.damonService = null;
                    exitApp = true;
                    finish();
                }
            });
        }
    }

    /**观察应用是否是置于前台*/
    private boolean isAppOnForeground(){
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for a running process with this package's name marked as foreground; a null
        // process list counts as not foreground.
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                return true;
            }
        }
        return false;
    }

    /**判断侧滑菜单显示状态*/
    private boolean isSlidMenuShowed(){
        // A margin of 0 means fully shown and -width means fully hidden; values in between occur
        // mid-animation.
        return  menuParams.leftMargin >= 0;
    }

    /**设置侧滑菜单显示*/
    private void showSlidMenu(boolean show){
        if(show){
            // Animates only when the menu is not already in the requested position.
            if(0 > menuParams.leftMargin){
                slidMenu.startAnimation(new SlidMenuAnimation(true));
            }
        }
        else{
            if(menuParams.leftMargin > -menuParams.width){
                slidMenu.startAnimation(new SlidMenuAnimation(false));
            }
        }
    }

    /**
     * Moves the menu by rewriting its left margin on each frame over 200 ms, rather than
     * transforming it, so the layout follows it. Showing runs from -width up to 0, e.g. width 900
     * at time 0.5 gives 450 - 900 = -450. Hiding runs from 0 down to -width, starting at 0 even if
     * the menu was not fully shown. Reaching either end clamps the margin and stops the animation.
     */
    public class SlidMenuAnimation extends Animation {
        private boolean showMenu;
        public SlidMenuAnimation(boolean show) {
            showMenu = show;
            setDuration(200);
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if(showMenu){
                menuParams.leftMargin = ((int) (menuParams.width * interpolatedTime)) - menuParams.width;
                if (0 <= menuParams.leftMargin){
                    menuParams.leftMargin = 0;
                    slidMenu.clearAnimation();
                }
                slidMenu.setLayoutParams(menuParams);
            }
            else{
                menuParams.leftMargin = 0 - ((int) (menuParams.width * interpolatedTime));
                if (-menuParams.width >= menuParams.leftMargin){
                    menuParams.leftMargin = -menuParams.width;
                    slidMenu.clearAnimation();
                }
                slidMenu.setLayoutParams(menuParams);
            }
        }
    }

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}

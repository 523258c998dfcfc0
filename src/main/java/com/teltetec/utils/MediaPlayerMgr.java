/*
 * Pauses registered MediaPlayers while the phone rings and resumes them afterwards. Players added
 * with add sit in pool. A call-state listener, registered in the constructor, pauses every playing
 * pooled player when ringing starts and records it in paused. When the state returns to idle, it
 * restarts those that are still pooled. release and releaseAll remove players from pool, which
 * keeps them from being restarted.
 */
package com.teltetec.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.LinkedList;

public class MediaPlayerMgr {
    private TelephonyManager manager;
    private LinkedList<MediaPlayer> pool = new LinkedList<MediaPlayer>();
    /**
     * Players paused by the ringing handler, waiting to be restarted on idle.
     */
    private LinkedList<MediaPlayer> paused = new LinkedList<MediaPlayer>();

    /** 外部构造类的时候必须构造TelephonyManager **/
    public MediaPlayerMgr(Context context) {
        manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered for call-state changes only and shares pool and paused with
        // this object.
        manager.listen(new MyListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void add(MediaPlayer mp) {
        pool.add(mp);
    }

    public void release(MediaPlayer mp) {
        if (mp != null) {
            pool.remove(mp);
            mp.release();
        }
    }

    /**
     * Every player is released and removed from the pool.
     */
    public void releaseAll() {
        for (MediaPlayer mp : pool)
            mp.release();
        pool.clear();
    }

    private class MyListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: // 空闲，恢复响铃时暂停的播放器
                    // When the phone goes idle, the players that ringing paused and that are still
                    // in the pool are started again.
                    Iterator<MediaPlayer> iterator = paused.iterator();
                    while (iterator.hasNext()) {
                        MediaPlayer mp = iterator.next();
                        if (pool.contains(mp))
                            mp.start();
                    }
                    // Cleared after each idle, so the next ring starts with an empty list.
                    paused.clear();
                    break;

                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                    for (MediaPlayer mp : pool) {
                        if (mp.isPlaying()) { // 播放器正在播放的时候
                            mp.pause();
                            paused.add(mp);
                        }
                    }
                    break;
            }
        }
    }

}

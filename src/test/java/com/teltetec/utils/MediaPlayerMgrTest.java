/*
 * Tests MediaPlayerMgr against Robolectric's shadow media player and telephony. releaseAll must
 * bring even a paused player to END. A ringing call must pause the players that were playing, and
 * the return to idle must resume exactly those, leaving a stopped player stopped. started() gives
 * each test a player already in the started state.
 */
package com.teltetec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerMgrTest {

	private static MediaPlayer started() throws Exception {
		// Registers a 60 s clip named "clip" with the shadow player, so a player can be given it
		// as its data source and prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("clip");
		mp.prepare();
		mp.start();
		return mp;
	}

	@Test
	public void releaseAllReleasesPausedPlayersToo() throws Exception {
		MediaPlayerMgr mgr = new MediaPlayerMgr(RuntimeEnvironment.getApplication());
		MediaPlayer paused = started();
		paused.pause();
		mgr.add(paused);
		mgr.releaseAll();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
	}

	@Test
	public void aCallEndsWithThePlayersThatRingingPausedPlayingAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MediaPlayerMgr mgr = new MediaPlayerMgr(app);
		MediaPlayer stopped = started();
		stopped.stop();
		MediaPlayer music = started();
		MediaPlayer voice = started();
		mgr.add(stopped);
		mgr.add(music);
		mgr.add(voice);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The assertions straight after this rely on the manager reacting at once to the shadow's
		// change of call state.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(music.isPlaying() || voice.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(music.isPlaying() && voice.isPlaying());
		// stopped was not playing when the call rang, so idle must not restart it.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(stopped).getState());
	}
}

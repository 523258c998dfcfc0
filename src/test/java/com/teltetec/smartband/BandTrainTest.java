/*
 * Drives the band's breathing-training screen from start to finish: settings chosen on its
 * controls, the voice clips and music that Start sets off, the stages reached as the looper's
 * clock advances, and then the result dialog and the day's stored training count. A media-player
 * create listener records every player in creation order. Clips are therefore checked by position,
 * or by what was created after a given point. The second test destroys the screen partway through
 * and checks that no later clip is created.
 */
package com.teltetec.smartband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BandTrainTest extends BandTestBase {
    /**
     * Both lists are filled by the same create listener, so an index in one matches the same
     * player in the other.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<MediaPlayer> media = new ArrayList<>();
    private SmartBandTrainActivity train;

    private String text(int id) {
        return ((TextView) train.findViewById(id)).getText().toString();
    }

    /** The clips played since the first n. */
    private List<Integer> clipsAfter(int n) {
        // n is a count taken from players.size() earlier, so subList(n, size) holds only the
        // players created since then. For example, n = 4 with 7 players gives the clips of players
        // 4, 5 and 6.
        List<Integer> clips = new ArrayList<>();
        for (ShadowMediaPlayer p : players.subList(n, players.size()))
            clips.add(p.getSourceResId());
        return clips;
    }

    /**
     * Reads the keep-screen-on window flag, which is checked as set after start and cleared after
     * the stop.
     */
    private boolean screenKeptOn() {
        return (train.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void trainsInStagesAndShowsTheResult() throws Exception {
        startWithBand(0, 0);
        band.setBreathRate(6);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            media.add(player);
            players.add(shadow);
        });
        main.controlView.getRootView().findViewById(R.id.item_breath_rate).performClick();
        train = started(SmartBandTrainActivity.class);

        train.findViewById(R.id.stander6).performClick();
        // A chosen rate is shown by widening its button beyond the others.
        assertTrue(train.findViewById(R.id.stander6).getLayoutParams().width > train.findViewById(R.id.stander8).getLayoutParams().width);
        train.findViewById(R.id.btn_add).performClick();
        assertEquals("30:00", text(R.id.textTimeEnd));
        train.findViewById(R.id.btn_minus).performClick();
        assertEquals("1", text(R.id.trainCircle));
        // the music plays longer than the test (Robolectric's looping player floods the looper)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + train.getPackageName() + "/" + R.raw.moon_temple),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        train.findViewById(R.id.btn_music).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.raw.moon_temple, 0);

        // the two intro clips, then the music and the first stage's guide at the chosen rate
        train.findViewById(R.id.start).performClick();
        assertTrue(screenKeptOn());
        pass(5);
        assertEquals(R.raw.train_brief1, players.get(0).getSourceResId());
        assertEquals(R.raw.train_brief2, players.get(1).getSourceResId());
        assertEquals(R.raw.moon_temple, players.get(2).getSourceResId());
        // The third player is the music: it must loop and already be playing after five seconds.
        assertTrue(media.get(2).isLooping() && media.get(2).isPlaying());
        assertEquals(R.raw.train_rate6, players.get(3).getSourceResId());
        pass(60);
        assertEquals("6", text(R.id.breathRate));

        // after seven minutes the second stage (at rate 18), after one more the final stage
        int played = players.size();
        // pass(5) and pass(60) have already moved the clock 65 s, so six more minutes reach 7:05,
        // past the second stage's start. Only clips created from here on are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        List<Integer> second = clipsAfter(played);
        assertTrue(second.contains(R.raw.train_speak8) && !second.contains(R.raw.train_speak11));
        played = players.size();
        // 80 more seconds bring the clock to 8:25, past the start of the final stage at eight
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        List<Integer> last = clipsAfter(played);
        assertTrue(last.contains(R.raw.train_speak11));

        train.findViewById(R.id.start).performClick();
        // Stopping early asks for confirmation, and OK in that dialog ends the session and opens
        // the result dialog read below.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(!screenKeptOn());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("6 次/分钟", ((TextView) result.findViewById(R.id.aveRate)).getText().toString());
        result.findViewById(R.id.btn_continue).performClick();
        final List<SmartBandDatabase.MoodAnalysResult> days = new ArrayList<>();
        // The session must have raised TrainTimes on today's mood row, found by a scan between
        // today's and tomorrow's midnights.
        SmartBandDatabase.scan("MoodAnalysResult", AVP.userInfo.UserID, midnight(0), midnight(1), m -> days.add((SmartBandDatabase.MoodAnalysResult) m));
        assertEquals(1, days.get(0).TrainTimes);
    }

    @Test
    public void aDestroyedTrainingScreenStopsItsClock() throws Exception {
        startWithBand(0, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Built without an intent from the main screen, the screen is started directly and later
        // taken through pause, stop and destroy.
        ActivityController<SmartBandTrainActivity> screen = Robolectric.buildActivity(SmartBandTrainActivity.class).setup();
        screen.get().findViewById(R.id.start).performClick();
        pass(5);
        screen.pause().stop().destroy();
        // Counts the players made before the screen was destroyed; any later clip would mean the
        // stage clock outlived the screen.
        int played = players.size();
        // the second stage would begin at 7 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(played, players.size());
    }
}

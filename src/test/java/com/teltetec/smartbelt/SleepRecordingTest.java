/*
 * Drives the sleep page through a full night and through a stop followed by a track choice. The
 * first test turns on help music and starts monitoring. It proves that training refuses to start
 * meanwhile and declines a stop at 900 passed seconds. It then changes posture and stops after
 * 1840 seconds in all. Finally it checks the single Sleeping row, its posture slices and the raw
 * file. The second test ends a short run and checks that a track picked afterwards leaves the
 * private player not started.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.PopupMenu;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import devicestub.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepRecordingTest extends BeltTestBase {

    @Test
    public void recordsANightWithHelpMusic() throws Exception {
        soundMs = 4 * 3600 * 1000;                  // the help music loops: it never ends here
        startWithBelt(1);
        View page = main.getSleep().getView();
        page.findViewById(R.id.sleep_help).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.sleep_help_panel).getVisibility());
        page.findViewById(R.id.btn_add).performClick();
        // One press of add sets the help time to 30 minutes.
        assertEquals("30", text(page, R.id.helpMinutes));
        page.findViewById(R.id.btn_music).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.raw.quest_for_horizons));

        // Posture is set before start, so the night begins supine.
        belt.setPosture(DeviceStandIn.SUPINE);
        page.findViewById(R.id.start).performClick();
        assertEquals("停止", text(page, R.id.start));
        // Starting training while sleep monitoring runs must be refused with a toast asking to
        // stop sleep monitoring first.
        main.getTrain().getView().findViewById(R.id.start).performClick();
        assertEquals("请先停止睡眠监测", ShadowToast.getTextOfLatestToast());
        pass(900);
        page.findViewById(R.id.start).performClick();
        // At 900 seconds the run is below the half hour, so stopping warns. Cancel keeps the run
        // going.
        assertEquals("睡眠时间太短，分析失败，确认要停止吗？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.messageText));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        belt.setPosture(DeviceStandIn.RIGHT_SIDE);
        pass(300);
        belt.setPosture(DeviceStandIn.SUPINE);
        // 900 + 300 + 640 = 1840 seconds, above the 1800-second limit, so the next stop records
        // the night.
        pass(640);
        page.findViewById(R.id.start).performClick();
        assertEquals("开始", text(page, R.id.start));

        final List<SmartBeltDatabase.Sleeping> rows = new ArrayList<>();
        SmartBeltDatabase.scan("Sleeping", AVP.userInfo.UserID, 0, Long.MAX_VALUE, m -> rows.add((SmartBeltDatabase.Sleeping) m));
        assertEquals(1, rows.size());
        SmartBeltDatabase.Sleeping night = rows.get(0);
        // At least the 1840 passed seconds.
        assertTrue(night.Duration >= 1840);
        assertEquals(1, night.SleepHelp);
        assertTrue(night.AveRate > 0);
        Set<Long> postures = new HashSet<>();
        long total = 0;
        for (SmartBeltDatabase.SleepPosture p : night.Posture) {
            postures.add(p.Posture);
            total += p.Duration;
        }
        // Both posture phases must appear, and the assertion expects codes 1 and 2 among them.
        assertTrue(postures.toString(), postures.contains(1L) && postures.contains(2L));
        // Slice durations are milliseconds while night.Duration is seconds, so the sum is divided
        // by 1000 and may differ by one second.
        assertEquals(night.Duration, total / 1000, 1);
        assertTrue(night.Status.size() > 0);
        File[] raw = new File(AVP.AppSoreDir, "RAW").listFiles();
        assertEquals(1, raw.length);
        // The one kept raw file's header marks it as a Sleep recording.
        assertEquals("Sleep", AVP.RawFile.readHeader(raw[0]).getString("Function"));
    }

    @Test
    public void aTrackChosenAfterTheRunDoesNotPlay() throws Exception {
        soundMs = 4 * 3600 * 1000;
        startWithBelt(1);
        View page = main.getSleep().getView();
        page.findViewById(R.id.sleep_help).performClick();
        page.findViewById(R.id.start).performClick();
        pass(5);
        // After 5 seconds stopping asks for confirmation, and OK ends the run without a record.
        page.findViewById(R.id.start).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        page.findViewById(R.id.btn_music).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.raw.moon_temple));
        // The player field is private, so it is read by reflection. It must not be in the STARTED
        // state after the choice.
        Field music = SmartBeltSleep.class.getDeclaredField("music");
        music.setAccessible(true);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) music.get(main.getSleep())).getState());
    }
}

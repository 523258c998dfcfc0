/*
 * Runs a whole breathing session on the belt's training page. It picks rate, length, rounds and
 * music, starts, and lets the belt send breaths at rate 6. It tries to stop too early, then stops
 * after enough time and checks the result dialog. The saved Training row, its rate list and the
 * single raw recording file, whose header names the function, are checked last.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BreathTrainingTest extends BeltTestBase {

    private View page;

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    private TextView alert() {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText);
    }

    /**
     * Calls the menu's click listener directly with the item whose id is the track's resource id.
     */
    private void pickMusic(int track) {
        click(R.id.btn_music);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(track));
    }

    @Test
    public void trainsStopsAndSavesTheResult() throws Exception {
        startWithBelt(1);
        belt.setBreathRate(6);
        page = main.getTrain().getView();
        click(R.id.stander6);
        assertTrue(page.findViewById(R.id.stander6).getLayoutParams().width > page.findViewById(R.id.stander12).getLayoutParams().width);
        click(R.id.btn_add);
        assertEquals("30:00", text(R.id.textTimeEnd));
        click(R.id.btn_minus);
        click(R.id.btn_minus);
        assertEquals("1", text(R.id.trainCircle));
        pickMusic(R.raw.moon_temple);
        pickMusic(R.raw.moon_temple);               // the track playing again: no music
        click(R.id.btn_music);
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.raw.moon_temple).isChecked());

        click(R.id.start);
        pass(6);                                    // the two intro voices, then the guided phase
        pass(60);
        assertTrue(text(R.id.breathRate).matches("\\d+"));
        // At 66 seconds, stopping is refused with the under-three-minutes alert; cancel keeps the
        // session running.
        click(R.id.start);
        assertTrue(alert().getText().toString().startsWith("训练时间不足3分钟"));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // 130 more seconds bring the session to 196 s, past three minutes but before it is
        // complete, so this stop asks for confirmation.
        pass(130);
        click(R.id.start);
        assertEquals("训练未完成，确认要停止吗？", alert().getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        Dialog result = ShadowDialog.getLatestDialog();
        // The average rate is the number before the first space of the dialog's text.
        long rate = Long.parseLong(((TextView) result.findViewById(R.id.aveRate)).getText().toString().split(" ")[0]);
        // A range of 5 to 7 allows for rounding around the belt's rate of 6.
        assertTrue("rate " + rate, rate >= 5 && rate <= 7);
        assertTrue(((TextView) result.findViewById(R.id.passPercent)).getText().toString().endsWith("%"));
        result.findViewById(R.id.ok).performClick();

        final List<SmartBeltDatabase.Training> rows = new ArrayList<>();
        SmartBeltDatabase.scan("Training", AVP.userInfo.UserID, 0, Long.MAX_VALUE, m -> rows.add((SmartBeltDatabase.Training) m));
        assertEquals(1, rows.size());
        assertEquals(6, rows.get(0).StanderRate);
        // At least 180, the three-minute floor that this stop passed.
        assertTrue(rows.get(0).Duration >= 180);
        assertEquals(15, rows.get(0).Rates.size());
        assertEquals(belt.deviceId(), rows.get(0).DeviceID);
        // Exactly one raw file must exist under RAW in the app's storage directory.
        File[] raw = new File(AVP.AppSoreDir, "RAW").listFiles();
        assertEquals(1, raw.length);
        JSONObject header = AVP.RawFile.readHeader(raw[0]);
        assertNotNull(header);
        assertEquals("Train", header.getString("Function"));
    }
}

/*
 * Verifies that training and sleep sessions stopped before their minimum length store nothing.
 * Each test runs a session for less than the limit and stops it through the confirmation dialog.
 * It then checks that the table stays empty. The sleep test also checks that the raw file present
 * while monitoring is gone after the stop.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Sessions stopped before their minimum length leave no record. */
@RunWith(RobolectricTestRunner.class)
public class ShortSessionsTest extends BeltTestBase {

    /**
     * Counts every row of the given table that belongs to the current user, over the full range
     * from 0 to Long.MAX_VALUE.
     */
    private int rows(String table) {
        final List<SmartBeltDatabase.DataModel> rows = new ArrayList<>();
        SmartBeltDatabase.scan(table, AVP.userInfo.UserID, 0, Long.MAX_VALUE, rows::add);
        return rows.size();
    }

    /**
     * Clicking start while a session runs asks for confirmation. The dialog text must equal the
     * given warning, and OK must close the dialog.
     */
    private void confirmStop(View page, String question) {
        page.findViewById(R.id.start).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(question, text(alert.getWindow().getDecorView(), R.id.messageText));
        alert.findViewById(R.id.ok).performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void trainingUnderThreeMinutesIsNotRecorded() throws Exception {
        startWithBelt(1);
        View page = main.getTrain().getView();
        page.findViewById(R.id.btn_music).performClick();    // no music: the chosen track again
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the track through the popup's listener, as a tap on that menu item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.raw.garden_of_peace));
        page.findViewById(R.id.start).performClick();
        // 90 passes stay below the three minutes (180 s) the warning names.
        pass(90);
        confirmStop(page, "训练时间不足3分钟，本次训练不记录结果，确认要停止吗？");
        // The latest dialog is still the closed confirmation, so no result dialog opened after the
        // stop.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());      // no result
        assertEquals(0, rows("Training"));
        assertFalse(main.getTrain().isRunning());
    }

    @Test
    public void sleepUnderHalfAnHourIsDropped() throws Exception {
        // Same four-hour sound length as in the sleep recording tests, so playback cannot end
        // during the run.
        soundMs = 4 * 3600 * 1000;
        startWithBelt(1);
        View page = main.getSleep().getView();
        page.findViewById(R.id.start).performClick();
        pass(120);
        // After 120 passes, far below half an hour, exactly one raw file exists while monitoring.
        assertTrue(new File(AVP.AppSoreDir, "RAW").listFiles().length == 1);
        confirmStop(page, "睡眠时间太短，分析失败，确认要停止吗？");
        assertEquals(0, rows("Sleeping"));
        assertEquals(0, new File(AVP.AppSoreDir, "RAW").listFiles().length);
    }
}

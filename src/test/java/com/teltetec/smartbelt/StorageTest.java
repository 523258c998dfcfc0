/*
 * Opens the storage screen from the device view and walks its store cycle. The cycle covers the
 * initial query, raising the set time, starting and stopping storage, clearing, and querying
 * again. Each press goes through click. Click requires the query button to turn disabled while a
 * request is out and waits until it is enabled again, so every check reads the state after the
 * answer.
 */
package com.teltetec.smartbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.teltetec.activity.StorageActivity;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends BeltTestBase {

    private StorageActivity screen;

    /**
     * Reads a text view from the storage screen's window.
     */
    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        assertTrue(!screen.findViewById(R.id.btnQuery).isEnabled());
        passUntil(() -> screen.findViewById(R.id.btnQuery).isEnabled());
    }

    @Test
    public void queriesStoresAndClears() throws Exception {
        startWithBelt(1);
        main.devView.findViewById(R.id.btnStore).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the device view sent, and destroyed at the end of the test.
        ActivityController<StorageActivity> c = Robolectric.buildActivity(StorageActivity.class, intent).setup();
        screen = c.get();
        passUntil(() -> screen.findViewById(R.id.btnQuery).isEnabled());   // the query sent on opening
        assertEquals("--", text(R.id.storeBeginTime));
        assertEquals("开始存储", text(R.id.btnStore));

        screen.findViewById(R.id.btn_add).performClick();
        // One press of add sets two hours.
        assertEquals("2小时", text(R.id.storeSetTime));
        click(R.id.btnStore);
        assertEquals("停止存储", text(R.id.btnStore));
        assertEquals("2小时0分钟", text(R.id.storeDuration));
        // The start time reads as year-month-day hour:minute.
        assertTrue(text(R.id.storeBeginTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Add is hidden while storage runs.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_add).getVisibility());

        click(R.id.btnStore);
        assertEquals("开始存储", text(R.id.btnStore));
        // Stopping keeps the two-hour duration on screen.
        assertEquals("2小时0分钟", text(R.id.storeDuration));
        click(R.id.btnClear);
        assertEquals("--", text(R.id.storeBeginTime));
        click(R.id.btnQuery);
        assertEquals("--", text(R.id.storeDuration));
        c.pause().stop().destroy();
    }
}

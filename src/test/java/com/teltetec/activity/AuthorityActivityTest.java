/*
 * Checks AuthorityActivity, the list of sharing codes, against codes the test creates and redeems
 * directly through AuthorityService on the shared cloud before the screen opens. Each test opens
 * the screen with open(), which waits for the first load, and then reads rows of authorityBox by
 * position with box() and text(); the add control always follows the last code. The tests cover
 * listing with each state, creating a code, cancelling a partner's access and removing a code,
 * driven by clicks and long clicks.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import cloudstub.AuthorityService;

@RunWith(RobolectricTestRunner.class)
public class AuthorityActivityTest extends ShellTestBase {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /**
     * Returns only after the progress bar is GONE, that is, after the first load finished; reading
     * rows earlier could see an empty box.
     */
    private static AuthorityActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorityActivity.class);
        AuthorityActivity a = Robolectric.buildActivity(AuthorityActivity.class, intent).setup().get();
        await(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return a;
    }

    /**
     * getChildAt returns null past the last child, which the cancel test relies on to wait for a
     * rebuilt list.
     */
    private static View box(AuthorityActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.authorityBox)).getChildAt(i);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachCodeWithItsState() throws Exception {
        AVP.UserInfo me = signedIn();
        AuthorityService auth = AuthorityService.of(cloud);
        long now = System.currentTimeMillis();
        // Started 40 days ago with a 30 * 24 span, this code has already run out 10 days before
        // now, so its row must show the expired marker.
        String expired = auth.create(me.UserID, now - 40 * DAY, 30 * 24, "BREATH");
        String open = auth.create(me.UserID, now, 90 * 24, "BREATH,SPORT");
        String shared = auth.create(me.UserID, now, 360 * 24, "SPORT");
        // Redeeming records a partner on the code, and that partner's name must then appear inside
        // the bracketed state of its row.
        auth.redeem(shared, "协和医院");

        AuthorityActivity a = open();
        // Rows come in the order the codes were created here: expired, open, redeemed, then the
        // add control as child 3.
        assertEquals(expired, text(box(a, 0), R.id.authCode));
        assertEquals("[已过期]", text(box(a, 0), R.id.partner));
        assertEquals(open, text(box(a, 1), R.id.authCode));
        assertEquals("[未授权]", text(box(a, 1), R.id.partner));
        assertEquals("BREATH,SPORT", text(box(a, 1), R.id.dataType));
        assertEquals("[已授权，协和医院]", text(box(a, 2), R.id.partner));
        assertEquals(R.id.authorityAdd, box(a, 3).getId());
    }

    @Test
    public void createNeedsADataTypeAndLastsTheChosenMonths() throws Exception {
        signedIn();
        AuthorityActivity a = open();
        a.findViewById(R.id.authorityAdd).performClick();
        // month3 chooses the three-month length that the end of the test checks as 90 days.
        a.findViewById(R.id.month3).performClick();
        a.findViewById(R.id.breath).performClick(); // breath was chosen: now none is
        // With no type chosen the screen must refuse with a toast instead of creating a code.
        a.findViewById(R.id.createOK).performClick();
        assertEquals("请至少选择一种授权数据类型", awaitToast());

        a.findViewById(R.id.sport).performClick();
        a.findViewById(R.id.createOK).performClick();
        // The new code becomes row 0, so waiting for row 0 to stop being the add control waits for
        // the whole create round trip.
        await(() -> box(a, 0).getId() != R.id.authorityAdd);
        // A successful create closes the create panel.
        assertEquals(View.GONE, a.findViewById(R.id.setting1).getVisibility());
        View item = box(a, 0);
        assertEquals("SPORT", text(item, R.id.dataType));
        assertEquals("[未授权]", text(item, R.id.partner));
        // Both times are shown to the minute in the default locale, so the span is rounded to
        // whole days: 90 days is 7,776,000,000 ms, and minute truncation or a daylight-saving hour
        // stays far below half a day.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long span = f.parse(text(item, R.id.expireTime)).getTime() - f.parse(text(item, R.id.createTime)).getTime();
        assertEquals(90, Math.round(span / (double) DAY));
    }

    @Test
    public void cancelEndsThePartnersAccess() throws Exception {
        AVP.UserInfo me = signedIn();
        String code = AuthorityService.of(cloud).create(me.UserID, System.currentTimeMillis(), 30 * 24, "BREATH");
        AuthorityService.of(cloud).redeem(code, "李医生");
        AuthorityActivity a = open();
        // A long click on a redeemed code opens the settings panel with the cancel action visible.
        box(a, 0).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cancelAuth).getVisibility());
        a.findViewById(R.id.cancelAuth).performClick();
        // Waits for three things at once: the panel has closed, the reload has ended and row 1
        // exists again; checking only one of them could still read the old list.
        await(() -> a.findViewById(R.id.setting2).getVisibility() == View.GONE
                && a.findViewById(R.id.progressBar).getVisibility() == View.GONE && box(a, 1) != null);
        assertEquals("[未授权]", text(box(a, 0), R.id.partner));
        // nothing left to cancel
        box(a, 0).performLongClick();
        assertEquals(View.GONE, a.findViewById(R.id.cancelAuth).getVisibility());
    }

    @Test
    public void removeDeletesTheCode() throws Exception {
        AVP.UserInfo me = signedIn();
        AuthorityService.of(cloud).create(me.UserID, System.currentTimeMillis(), 30 * 24, "BREATH");
        AuthorityActivity a = open();
        box(a, 0).performLongClick();
        a.findViewById(R.id.removeAuth).performClick();
        // After the only code is removed, the add control must be the first child again, and the
        // reload must be over.
        await(() -> box(a, 0).getId() == R.id.authorityAdd
                && a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.setting2).getVisibility());
        // A freshly opened screen loads again from the cloud, so an empty list there shows the
        // deletion reached the server, not just the view.
        assertEquals(R.id.authorityAdd, box(open(), 0).getId());
    }
}

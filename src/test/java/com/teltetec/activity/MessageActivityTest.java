/*
 * Fills the cloud's MessageBoard with timed messages and checks MessageActivity's paging and
 * refresh, and the detail screen an item opens. A page is requested by selecting the list's last
 * row and laying the list out again; the counts the test waits on show how many pages have
 * arrived. Messages timed in the future must never be listed.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.teltetec.aswear.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStandIn;
import cloudstub.MessageBoard;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends ShellTestBase {

    /** The messages are the stand-in's, for all users: each test has a stand-in of its own. */
    @Before
    public void newCloud() {
        // The server from the base class is stopped before the field is replaced, so it is not
        // left running.
        cloud.stop();
        cloud = CloudStandIn.start(0);
        AC.setRouterAddress(cloud.address());
    }

    private static MessageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    @Test
    public void messagesComeAPageAtATimeNewestFirst() throws Exception {
        signedIn();
        long now = System.currentTimeMillis();
        MessageBoard board = MessageBoard.of(cloud);
        // Message i is (36 - i) minutes old: message 35 is the newest at 1 minute, message 1 the
        // oldest at 35 minutes.
        for (int i = 1; i <= 35; i++) {
            board.add("通知" + i, "<p>第" + i + "条</p>", now - (36 - i) * 60000L);
        }
        // Timed an hour ahead, this message must stay out of every page.
        board.add("以后的通知", "<p>不在列表中</p>", now + 3600000L);
        MessageActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // The first page holds 30 rows, newest first.
        await(() -> list.getAdapter().getCount() == 30);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("通知35", ((TextView) first.findViewById(R.id.messageTitle)).getText().toString());

        // scrolled to the end: the next page
        list.setSelection(29);
        // Laying the list out after setSelection binds the last row, which makes the screen fetch
        // the remaining 5 messages, ending with the oldest.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        await(() -> list.getAdapter().getCount() == 35);
        assertEquals("通知1", ((TextView) list.getAdapter().getView(34, null, list)
                .findViewById(R.id.messageTitle)).getText().toString());

        // one sent since the screen opened: a refresh shows it first, and paging starts over
        board.add("新通知", "<p>刚到</p>", System.currentTimeMillis() - 1);
        a.findViewById(R.id.refresh).performClick();
        // a layout at the list's end may already ask for the next page
        await(() -> list.getAdapter().getCount() >= 30);
        assertEquals("新通知", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.messageTitle)).getText().toString());
        list.setSelection(29);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        // 36 is the 35 older messages plus the new one; the future message still stays out.
        await(() -> list.getAdapter().getCount() == 36);
    }

    @Test
    public void aMessageOpensWithItsContent() throws Exception {
        signedIn();
        long id = MessageBoard.of(cloud).add("系统维护", "<p>今晚十点停机一小时</p>", System.currentTimeMillis() - 60000L);
        MessageActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() > 0);
        // performItemClick passes the row view, position 0 and the adapter's id, as a real tap
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(a).getNextStartedActivity();
        // The item's id must travel as the MessageId extra; 0 is only the default used when the
        // extra is missing.
        assertEquals(id, next.getLongExtra("MessageId", 0));

        MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        // The detail screen hides its progress bar once loaded; the HTML is then read from the
        // WebView's last loadDataWithBaseURL and must hold both the title and the body.
        await(() -> d.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        String html = shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("系统维护") && html.contains("<p>今晚十点停机一小时</p>"));
    }
}

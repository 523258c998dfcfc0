/*
 * Drives PullToRefreshLayout around a ScrollView with synthetic touch events. It checks pull-down
 * refresh, the display of the result and the head hiding again, and pull-up load-more. The
 * listener logs each callback in calls, so their order can be asserted as one string. relayout()
 * follows each gesture and each advance of the main looper, since content.getTop() shows the
 * layout's new offset only after another measure and layout pass.
 */
package com.teltetec.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltetec.aswear.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

	private PullToRefreshLayout layout;
	private ScrollView content;
	/**
	 * Callback log: "refresh" and "load" in the order the listener received them.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new PullToRefreshLayout(activity);
		content = new ScrollView(activity);
		content.addView(new TextView(activity));
		layout.addView(content);
		activity.setContentView(layout);
		layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout l) {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore(PullToRefreshLayout l) {
				calls.add("load");
			}
		});
		relayout();
	}

	private void relayout() {
		// A fixed 480 x 800 px frame keeps the head height and content positions the same on every
		// run.
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
	}

	/** A finger drag by dy pixels, then release. */
	private void drag(float dy) {
		// All three events share down time 0 and x = 100; only y changes, so the finger moves dy
		// pixels straight down, or up when dy is negative.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
		relayout();
	}

	private String headText() {
		return ((TextView) layout.findViewById(R.id.state_tv)).getText().toString();
	}

	@Test
	public void pullPastTheHeadRefreshesAndFinishShowsTheResultThenHides() {
		int head = layout.findViewById(R.id.head_view).getMeasuredHeight();

		drag(head);		// half the distance: not far enough
		assertEquals(0, calls.size());
		assertEquals(0, content.getTop());

		// Three head heights of finger travel carries the pull past the head, so the release
		// triggers one refresh.
		drag(3 * head);
		assertEquals("[refresh]", calls.toString());
		assertEquals(head, content.getTop());	// the head stays while refreshing
		assertEquals("正在刷新…", headText());

		layout.refreshFinish(0);
		assertEquals("刷新成功", headText());
		assertEquals(View.VISIBLE, layout.findViewById(R.id.state_iv).getVisibility());
		// Idling the main looper for 2 s runs what refreshFinish left for later; after that the
		// head is gone and shows its idle text again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		relayout();
		assertEquals(0, content.getTop());
		assertEquals("下拉刷新", headText());

		drag(3 * head);
		// A result of 1 shows the failure text, where 0 above showed success.
		layout.refreshFinish(1);
		assertEquals("刷新失败", headText());

		// pulling up at the end of the content asks for more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The ScrollView's single empty TextView fits inside 800 px, so the content already sits
		// at its end and a pull up counts as load-more.
		drag(-3 * head);
		assertEquals("[refresh, refresh, load]", calls.toString());
	}
}

/*
 * Stores four records straight into the local database (today, yesterday, 8 days and 40 days back,
 * each at 01:00) and checks the statistics tab's day, week and month pages. Each page must move
 * one period back and forward with its previous and next buttons. The day figures are written out
 * in the test. The week and month figures are worked out by expected() from the same arrays, so
 * the test holds on any weekday or date it runs.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.teltetec.aswear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SManStatTest extends SManTestBase {
	/**
	 * starts and seconds are parallel arrays: record i begins at starts[i] and lasts seconds[i]
	 * seconds.
	 */
	private final long[] starts = {at(0, 1, 0), at(-1, 1, 0), at(-8, 1, 0), at(-40, 1, 0)};
	private final long[] seconds = {120, 60, 300, 600};

	@Test
	public void daysWeeksAndMonthsWithTheirPreviousAndNext() throws Exception {
		start();
		bind();
		for (int i = 0; i < starts.length; i++) {
			SManDatabase.put(record(starts[i], seconds[i]));
		}
		main.selectTab(SManMain.TAB_STATISTICS);
		SManStat stat = page(main, SManMain.TAB_STATISTICS);

		View day = ((SManStatBase) page(stat, 0)).getRootView();
		assertEquals("1", text(day, R.id.tv_count));
		assertEquals("2.00", text(day, R.id.tv_total_duration));	// minutes
		day.findViewById(R.id.btnPrev).performClick();
		// Yesterday holds only the 60 s record, so its average reads 60.00, in seconds, unlike the
		// total's minutes.
		assertEquals("60.00", text(day, R.id.tv_avg_duration));
		day.findViewById(R.id.btnNext).performClick();
		assertEquals("120.00", text(day, R.id.tv_avg_duration));

		Calendar week = Calendar.getInstance();
		week.setFirstDayOfWeek(Calendar.SUNDAY);
		week.setTimeInMillis(at(0, 0, 0));
		// With Sunday as the first day of the week, this moves to the Sunday on or before today at
		// 00:00, the start of a Sunday-to-Saturday week.
		week.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		checkPeriod(((SManStatBase) page(stat, 1)).getRootView(), week, Calendar.WEEK_OF_YEAR);

		Calendar month = Calendar.getInstance();
		month.setTimeInMillis(at(0, 0, 0));
		month.set(Calendar.DATE, 1);
		checkPeriod(((SManStatBase) page(stat, 2)).getRootView(), month, Calendar.MONTH);
	}

	/** The page's count and total hours for the period, then for the one before and back. */
	private void checkPeriod(View page, Calendar from, int field) {
		String now = expected(from, field);
		assertEquals(now, text(page, R.id.tv_count) + " " + text(page, R.id.tv_total_duration));
		page.findViewById(R.id.btnPrev).performClick();
		from.add(field, -1);
		assertEquals(expected(from, field), text(page, R.id.tv_count) + " " + text(page, R.id.tv_total_duration));
		page.findViewById(R.id.btnNext).performClick();
		assertEquals(now, text(page, R.id.tv_count) + " " + text(page, R.id.tv_total_duration));
		// Undoes the step back, so from again marks the current period.
		from.add(field, 1);
	}

	private String expected(Calendar from, int field) {
		Calendar to = (Calendar) from.clone();
		to.add(field, 1);
		int count = 0;
		long sum = 0;
		for (int i = 0; i < starts.length; i++) {
			// The range is half-open, [from, to): a record starting exactly at the next period's
			// first millisecond belongs to the next period.
			if (starts[i] >= from.getTimeInMillis() && starts[i] < to.getTimeInMillis()) {
				count++;
				sum += seconds[i];
			}
		}
		// Count, a space, then hours to two decimals, or "0" when nothing falls in the period;
		// e.g. a week holding the 120 s and 60 s records gives "2 0.05", since 180 / 3600 = 0.05.
		return count + " " + (sum == 0 ? "0" : String.format("%.2f", sum / 3600f));
	}
}

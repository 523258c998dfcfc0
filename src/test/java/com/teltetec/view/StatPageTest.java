/*
 * Builds a StatPage on a plain LinearLayout that holds only the two buttons and the date text,
 * sets its calendar to a fixed date, then clicks previous and next and reads the date text after
 * each click. The cases are a day across the year boundary, a month starting from the 31st, a
 * year, and Sunday-to-Saturday weeks across the new year.
 */
package com.teltetec.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.teltetec.aswear.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatPageTest {

	private LinearLayout root;

	/** The page's views, built in code: btnPrev, btnNext, tvDate. */
	private StatPage page(StatPage.StatType type, int year, int month, int day) {
		Context ctx = RuntimeEnvironment.getApplication();
		root = new LinearLayout(ctx);
		int[] ids = {R.id.btnPrev, R.id.btnNext};
		for (int id : ids) {
			Button b = new Button(ctx);
			b.setId(id);
			root.addView(b);
		}
		TextView tv = new TextView(ctx);
		tv.setId(R.id.tvDate);
		root.addView(tv);
		StatPage p = new StatPage(type, root);
		// The calendar is set after construction, so the first click steps from this date and not
		// from today.
		p.calendar.set(year, month, day);
		return p;
	}

	private String click(int id) {
		root.findViewById(id).performClick();
		return ((TextView) root.findViewById(R.id.tvDate)).getText().toString();
	}

	@Test
	public void prevAndNextMoveByOneDayMonthOrYear() {
		page(StatPage.StatType.StatDay, 2026, Calendar.JANUARY, 1);
		// The day text runs longer than the date, so only its first ten characters, yyyy/MM/dd,
		// are compared.
		assertEquals("2025/12/31", click(R.id.btnPrev).substring(0, 10));
		assertEquals("2026/01/01", click(R.id.btnNext).substring(0, 10));

		// from the 31st the next month is February, not March
		page(StatPage.StatType.StatMonth, 2026, Calendar.JANUARY, 31);
		assertEquals("2026/02", click(R.id.btnNext));
		assertEquals("2026/01", click(R.id.btnPrev));

		page(StatPage.StatType.StatYear, 2026, Calendar.JUNE, 15);
		assertEquals("2025", click(R.id.btnPrev));
	}

	@Test
	public void weekRunsSundayToSaturdayAcrossTheNewYear() {
		// Sunday 28 Dec 2025 opens the week that holds 1 Jan 2026
		page(StatPage.StatType.StatWeek, 2025, Calendar.DECEMBER, 28);
		// Next from the week of 28 Dec moves seven days, to the week of 4 to 10 Jan.
		assertEquals("2026/01/04 - 2026/01/10", click(R.id.btnNext));
		assertEquals("2025/12/28 - 2026/01/03", click(R.id.btnPrev));
		// Two steps back from 4 Jan, past the week of 28 Dec, give the week of 21 to 27 Dec.
		assertEquals("2025/12/21 - 2025/12/27", click(R.id.btnPrev));
	}
}

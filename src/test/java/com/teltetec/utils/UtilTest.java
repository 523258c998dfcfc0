/*
 * Checks that Util.getDateMillis returns the milliseconds since local midnight of a date. It must
 * give 0 at midnight, (825 * 60 + 30) * 1000 + 250 = 49,530,250 at 13:45:30.250, and 86,399,999,
 * one short of a full day, at the day's last millisecond.
 */
package com.teltetec.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class UtilTest {

	private static long millisOfDay(int year, int month, int day, int h, int m, int s, int ms) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, including the milliseconds, so only the values set next
		// count.
		c.clear();
		c.set(year, month, day, h, m, s);
		c.set(Calendar.MILLISECOND, ms);
		return Util.getDateMillis(c.getTime());
	}

	/** The chart x scale: milliseconds from local midnight, by the clock, 0 at midnight. */
	@Test
	public void getDateMillisCountsFromLocalMidnight() {
		assertEquals(0L, millisOfDay(2026, Calendar.MARCH, 1, 0, 0, 0, 0));
		assertEquals(((13 * 60 + 45) * 60 + 30) * 1000L + 250, millisOfDay(2026, Calendar.MARCH, 1, 13, 45, 30, 250));
		assertEquals(86399999L, millisOfDay(2026, Calendar.DECEMBER, 31, 23, 59, 59, 999));
	}
}

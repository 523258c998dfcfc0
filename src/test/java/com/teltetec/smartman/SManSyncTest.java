/*
 * Checks that the first bind of the monitor downloads the user's cloud records into the local
 * database, including one from more than a year back, and that per-day counts and totals can then
 * be read from it.
 */
package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SManSyncTest extends SManTestBase {

	@Test
	public void firstStartDownloadsTheUsersRecords() throws Exception {
		start();
		upload(record(at(-1, 22, 10), 300));
		upload(record(at(-400, 23, 0), 200));	// in the year before the last one

		bind();
		await(() -> SManDatabase.getCount() == 2);
		assertEquals(1, SManDatabase.getCount(user.UserID, at(-1, 0, 0), at(0, 0, 0)));
		assertEquals(200, SManDatabase.getTotalDuration(user.UserID, at(-400, 0, 0), at(-399, 0, 0)));
	}
}

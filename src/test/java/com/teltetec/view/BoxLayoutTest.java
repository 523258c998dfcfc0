/*
 * Measures a BoxLayout of three plain children at an exact width of 400 px and checks the
 * two-column grid: each cell is 400 / 2 - 1 = 199 px wide, and the height is two rows plus the 1
 * px line.
 */
package com.teltetec.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoxLayoutTest {

	@Test
	public void twoColumnsOfTheMeasuredWidth() {
		BoxLayout box = new BoxLayout(RuntimeEnvironment.getApplication(), null);
		for (int i = 0; i < 3; i++)
			box.addView(new View(RuntimeEnvironment.getApplication()));
		box.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The row height is read from the first child's measured height, so the test does not
		// depend on the height a bare View gets.
		int row = box.getChildAt(0).getMeasuredHeight();
		// three cells make two rows with a 1px line between them
		assertEquals(400, box.getMeasuredWidth());
		assertEquals(2 * row + 1, box.getMeasuredHeight());
		assertEquals(400 / 2 - 1, box.getChildAt(0).getMeasuredWidth());
	}
}

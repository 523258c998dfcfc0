/*
 * Checks BarChartView's category labels for a week (Sunday first) and for a month (one label per
 * weekly value). It also checks that the data axis grows to the largest value and keeps that
 * maximum when a later, smaller data set is rendered.
 */
package com.teltetec.view;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarChartViewTest {

	@Test
	public void weekAndMonthLabelsAndGrowingAxis() {
		BarChartView view = new BarChartView(RuntimeEnvironment.getApplication());
		for (double v : new double[] {3, 250, 40, 0, 12, 8, 1})
			view.addChartData(v);
		view.renderWeek();
		assertEquals(Arrays.asList("日", "一", "二", "三", "四", "五", "六"),
				view.getBarChart().getCategoryAxis().getDataSet());
		// 250 above the initial 100 becomes the max, in five steps
		assertEquals(250, view.getBarChart().getDataAxis().getAxisMax(), 0);
		// A maximum of 250 in five steps gives a step of 250 / 5 = 50.
		assertEquals(50, view.getBarChart().getDataAxis().getAxisSteps(), 0);

		// a month gets one label per weekly value; the axis does not shrink
		view.clearChartData();
		for (int i = 0; i < 5; i++)
			view.addChartData(10);
		view.renderMonth();
		assertEquals(Arrays.asList("第1周", "第2周", "第3周", "第4周", "第5周"),
				view.getBarChart().getCategoryAxis().getDataSet());
		assertEquals(250, view.getBarChart().getDataAxis().getAxisMax(), 0);
	}
}

/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.PointD (the chart library is not served): one point
 * of a line series.
 */
package org.xclcharts.chart;

public class PointD {
	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.CustomLineData (the chart library is not served): a
 * horizontal reference line at a data-axis value, with a label, a colour and a stroke width.
 */
package org.xclcharts.chart;

public class CustomLineData {
	String label;
	Double value;
	int color;
	int lineStroke;

	public CustomLineData(String label, Double value, int color, int lineStroke) {
		this.label = label;
		this.value = value;
		this.color = color;
		this.lineStroke = lineStroke;
	}
}

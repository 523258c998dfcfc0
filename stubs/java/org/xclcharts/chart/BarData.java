/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.BarData (the chart library is not served): one bar
 * series, a name, its values (one per category) and its colour.
 */
package org.xclcharts.chart;

import java.util.List;

public class BarData {
	private String key;
	private List<Double> dataSet;
	private int color;

	public BarData(String key, List<Double> dataSet, int color) {
		this.key = key;
		this.dataSet = dataSet;
		this.color = color;
	}

	/** The list given to the constructor itself, so values added to it are drawn. */
	public List<Double> getDataSet() {
		return dataSet;
	}

	String getKey() {
		return key;
	}

	int getColor() {
		return color;
	}
}

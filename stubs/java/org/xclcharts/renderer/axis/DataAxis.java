/*
 * Stand-in for XCL-Charts' data (value) axis (the chart library is not served): its range, step,
 * label format and label alignment.
 */
package org.xclcharts.renderer.axis;

import android.graphics.Paint;

import org.xclcharts.common.IFormatterTextCallBack;

import java.util.ArrayList;
import java.util.List;

public class DataAxis extends Axis {
	private static final int MAX_TICKS = 1000;
	private double axisMax = 0;
	private double axisMin = 0;
	private double axisSteps = 0;
	private IFormatterTextCallBack labelFormatter;
	private Paint.Align tickAlign = Paint.Align.RIGHT;

	public double getAxisMax() {
		return axisMax;
	}

	public void setAxisMax(double max) {
		axisMax = max;
	}

	public double getAxisMin() {
		return axisMin;
	}

	public void setAxisMin(double min) {
		axisMin = min;
	}

	public double getAxisSteps() {
		return axisSteps;
	}

	public void setAxisSteps(double steps) {
		axisSteps = steps;
	}

	public void setLabelFormatter(IFormatterTextCallBack formatter) {
		labelFormatter = formatter;
	}

	/** Where tick labels sit against the axis line: RIGHT ends them left of it, LEFT starts them right of it. */
	public void setHorizontalTickAlign(Paint.Align align) {
		tickAlign = align;
	}

	public Paint.Align getHorizontalTickAlign() {
		return tickAlign;
	}

	/** The tick values from min to max by the step (only min when the range or step is empty). */
	public List<Double> getTickValues() {
		List<Double> ticks = new ArrayList<Double>();
		ticks.add(axisMin);
		if (axisSteps <= 0 || axisMax <= axisMin)
			return ticks;
		long count = Math.round(Math.floor((axisMax - axisMin) / axisSteps + 1e-9));
		for (long i = 1; i <= count && i <= MAX_TICKS; i++)
			ticks.add(axisMin + i * axisSteps);
		return ticks;
	}

	/** The label of a tick: the formatter's text for the value, else the value itself. */
	public String getFormatterLabel(double value) {
		String text = Double.toString(value);
		return labelFormatter == null ? text : labelFormatter.textFormatter(text);
	}
}

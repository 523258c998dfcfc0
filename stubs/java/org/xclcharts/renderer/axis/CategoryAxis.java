/*
 * Stand-in for XCL-Charts' category (horizontal) axis (the chart library is not served): the
 * category labels and the paints.
 */
package org.xclcharts.renderer.axis;

import java.util.ArrayList;
import java.util.List;

public class CategoryAxis extends Axis {
	private List<String> dataSet = new ArrayList<String>();

	public void setDataBuilding(List<String> categories) {
		dataSet = categories == null ? new ArrayList<String>() : categories;
	}

	public List<String> getDataSet() {
		return dataSet;
	}
}

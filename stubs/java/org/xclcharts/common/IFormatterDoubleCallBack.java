/*
 * Stand-in for XCL-Charts' org.xclcharts.common.IFormatterDoubleCallBack (the chart library is not
 * served): turns an item value into the label drawn for it.
 */
package org.xclcharts.common;

public interface IFormatterDoubleCallBack {
	String doubleFormatter(Double value);
}

/*
 * Stand-in for XCL-Charts' org.xclcharts.common.IFormatterTextCallBack (the chart library is not
 * served): turns an axis tick value (as text) into the label drawn for it.
 */
package org.xclcharts.common;

public interface IFormatterTextCallBack {
	String textFormatter(String value);
}

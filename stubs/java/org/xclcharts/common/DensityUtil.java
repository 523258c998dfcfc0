/*
 * Stand-in for XCL-Charts' org.xclcharts.common.DensityUtil (the chart library is not served):
 * dip to pixel conversion by the display density.
 */
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}

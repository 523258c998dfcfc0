/*
 * Stand-in for XCL-Charts' plot legend (the chart library is not served): shown unless hidden.
 */
package org.xclcharts.renderer.plot;

public class PlotLegend {
	private boolean visible = true;

	public void hide() {
		visible = false;
	}

	public boolean isShow() {
		return visible;
	}
}

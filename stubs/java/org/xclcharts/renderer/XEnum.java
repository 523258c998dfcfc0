/*
 * Stand-in for XCL-Charts' org.xclcharts.renderer.XEnum (the chart library is not served): the
 * style constants the app sets.
 */
package org.xclcharts.renderer;

public class XEnum {

	/** How bars are painted. */
	public enum BarStyle {
		FILL
	}

	/** SPACE: categories sit in the middle of equal slots (or at the slot ends when the first tick
	 *  mark begins after the origin); TICKMARKS: categories sit on tick marks spread inside the axis. */
	public enum BarCenterStyle {
		SPACE, TICKMARKS
	}

	/** DOT draws a dot at each point of a line; HIDE draws none. */
	public enum DotStyle {
		DOT, HIDE
	}

	/** BEZIERCURVE joins points by a smooth curve, BEELINE by straight segments. */
	public enum CrurveLineStyle {
		BEZIERCURVE, BEELINE
	}
}

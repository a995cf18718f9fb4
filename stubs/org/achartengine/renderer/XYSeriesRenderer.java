// Stand-in for the AChartEngine charting library: how one series is drawn; the stand-in view uses
// the colour and line width, and takes the other settings without using them.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int color;
	private float lineWidth = 1;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setPointStyle(PointStyle style) {
	}

	public void setFillPoints(boolean fill) {
	}

	public void setChartValuesTextSize(float size) {
	}
}

// Stand-in for the AChartEngine charting library: the chart's axis range, colours, text labels and
// series renderers; the stand-in view uses these, and takes the other settings without using them.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private double xMin, xMax, yMin, yMax;
	private float labelsTextSize = 10;
	private int labelsColor, marginsColor;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public synchronized void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public synchronized void clearXTextLabels() {
		xTextLabels.clear();
	}

	public synchronized Map<Double, String> getXTextLabels() {
		return new TreeMap<Double, String>(xTextLabels);
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	/**
	 * From here on, each setter in this stub ignores its argument. AChartEngine's renderer stores
	 * these values, and its charts use them when drawing.
	 */
	public void setAxesColor(int color) {
	}

	public void setXLabels(int count) {
	}

	public void setYLabels(int count) {
	}

	public void setYLabelsAlign(Align align) {
	}

	public void setXLabelsAlign(Align align) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setXLabelsPadding(float padding) {
	}

	public void setPointSize(float size) {
	}

	public void setShowGridX(boolean show) {
	}

	public void setGridColor(int color) {
	}

	public void setMargins(int[] margins) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setPanLimits(double[] limits) {
	}

	public void setShowLabels(boolean show) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setAxisTitleTextSize(float size) {
	}
}

// Stand-in for the AChartEngine charting library: a series of points kept in X order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private List<double[]> points = new ArrayList<double[]>();

	/**
	 * This stub drops the title, while AChartEngine's XYSeries keeps it for getTitle.
	 */
	public XYSeries(String title) {
	}

	public synchronized void add(double x, double y) {
		int i = points.size();
		while (i > 0 && points.get(i - 1)[0] > x) {
			i--;
		}
		points.add(i, new double[] { x, y });
	}

	public synchronized void remove(int index) {
		points.remove(index);
	}

	public synchronized void clear() {
		points.clear();
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}

	public synchronized double getMaxY() {
		double max = -Double.MAX_VALUE;
		for (double[] p : points) {
			max = Math.max(max, p[1]);
		}
		return max;
	}

	public synchronized double getMinY() {
		double min = Double.MAX_VALUE;
		for (double[] p : points) {
			min = Math.min(min, p[1]);
		}
		return min;
	}
}

// Stand-in for the AChartEngine charting library: the series a chart shows.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized void clear() {
		series.clear();
	}

	public synchronized XYSeries[] getSeries() {
		return series.toArray(new XYSeries[0]);
	}
}

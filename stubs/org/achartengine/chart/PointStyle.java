// Stand-in for the AChartEngine charting library: the point styles this app names.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}

// Stand-in for the AChartEngine charting library: draws each series as a plain line within the
// renderer's axis range, with the renderer's X text labels along the bottom.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	private Paint paint = new Paint();

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * Draws only the series lines and the X text labels. AChartEngine's line chart also draws
	 * axes, Y labels, grid and point markers according to the renderer.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(renderer.getMarginsColor());
		XYSeries[] series = dataset.getSeries();
		for (int s = 0; s < series.length && s < renderer.getSeriesRendererCount(); s++) {
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			for (int i = 1; i < series[s].getItemCount(); i++) {
				canvas.drawLine(toX(series[s].getX(i - 1)), toY(series[s].getY(i - 1)),
						toX(series[s].getX(i)), toY(series[s].getY(i)), paint);
			}
		}
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			canvas.drawText(label.getValue(), toX(label.getKey()), getHeight() - 4, paint);
		}
	}

	private float toX(double x) {
		return (float) ((x - renderer.getXAxisMin()) / (renderer.getXAxisMax() - renderer.getXAxisMin()) * getWidth());
	}

	private float toY(double y) {
		return (float) ((renderer.getYAxisMax() - y) / (renderer.getYAxisMax() - renderer.getYAxisMin()) * getHeight());
	}
}

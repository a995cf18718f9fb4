/*
 * Builds the single-series line chart that the activities draw into, keeping the dataset, series,
 * renderer and view in static fields so callers can add points to Curve.series1 and adjust
 * Curve.renderer directly. initCurve must run before any of these are used: it empties the shared
 * dataset, creates a fresh series, builds the renderer through buildRenderer and setChartSettings,
 * and wraps them in a new chart view. Each call replaces series1, renderer and chart with new
 * objects.
 */
package com.pritavia.voltageotg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Curve {
   /**
    * Shared for the life of the process; initCurve reuses this one object and clears it rather
    * than replacing it.
    */
   public static XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset(); 
    /**
     * Palette indexed by series position; with the single series built here, only the first entry,
     * white, is used for the line.
     */
    static int[] colors = new int[] { Color.WHITE, Color.BLUE, Color.GREEN,Color.YELLOW, Color.GRAY, Color.CYAN, Color.BLACK, Color.MAGENTA };    
    public static GraphicalView chart = null;
    public static XYMultipleSeriesRenderer renderer;   
    
    
    public static GraphicalView initCurve(Context act){
    	// Clearing first keeps the dataset at exactly one series when initCurve is called again.
    	if(dataset.getSeries().length>0){
    		dataset.clear();
    	}
        series1 = new XYSeries("T1");
        dataset.addSeries(series1);
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        double zb_min = 0;
        double zb_max = 100;
        setChartSettings(renderer, "X", "Y", 0, 100, zb_min, zb_max, Color.BLACK, Color.WHITE);             
        chart = ChartFactory.getLineChartView( act, dataset, renderer); 
        return chart;         
    }

    /**
     * Adds one series renderer per chart series; length is fixed at 1 to match the single series
     * added in initCurve, and achartengine pairs series with renderers by position.
     */
    protected static XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int length = 1;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(style);
            r.setFillPoints(fill);
            r.setLineWidth(2);
            r.setChartValuesTextSize(25);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }    
    public static XYSeries series1; 
    /**
     * Sets the starting axis ranges, label counts and colors; the Y range given here is only a
     * starting point.
     */
    protected static void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle,double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMax(yMax);
        renderer.setYAxisMin(yMin);
        renderer.setLabelsTextSize(30);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        // No automatic X labels; both activities add text labels every 16 points instead.
        renderer.setXLabels(0);
        renderer.setYLabels(8);
        renderer.setLabelsColor(Color.WHITE);
        renderer.setYLabelsAlign(Align.LEFT); 
        renderer.setXLabelsColor(Color.WHITE); 
        renderer.setYLabelsColor(0, Color.WHITE); 
        renderer.setPointSize(2);
        renderer.setShowGridX(true);
        // Zero margins let the plot fill the whole view, and the margin area takes the axes color.
        renderer.setMargins(new int[] {0, 0, 0, 0});
        renderer.setMarginsColor(axesColor); 
        // Horizontal panning only; the Y range stays as set, and both activities widen it as points
        // arrive.
        renderer.setPanEnabled(true, false);  
        renderer.setGridColor(Color.GRAY);
        renderer.setShowLabels(true);
        renderer.setAxisTitleTextSize(30);
        renderer.setXLabelsAlign(Align.CENTER);   
        renderer.setXLabelsPadding(50);
        renderer.setShowLegend(false);
    }   
}

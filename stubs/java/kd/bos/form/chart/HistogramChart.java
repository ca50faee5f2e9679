// Stand-in for the Cosmic platform's histogram chart control (kd.bos.form.chart.HistogramChart).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<BarSeries> getSeries() {
        return series;
    }

    public void clearData() {
        xAxes.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(name, type);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void setShowTooltip(boolean show) {
    }

    public void setMargin(Position position, String value) {
    }

    /**
     * Does nothing here, while the platform's refresh sends the chart data to the page.
     */
    public void refresh() {
    }
}

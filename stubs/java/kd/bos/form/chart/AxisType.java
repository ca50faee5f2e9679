// Stand-in for the Cosmic platform's chart axis type (kd.bos.form.chart.AxisType).
package kd.bos.form.chart;

public enum AxisType {
    category, value
}

// Stand-in for the Cosmic platform's chart position (kd.bos.form.chart.Position).
package kd.bos.form.chart;

public enum Position {
    right, top
}

// Stand-in for the Cosmic platform's bar series (kd.bos.form.chart.BarSeries).
package kd.bos.form.chart;

public class BarSeries {
    private final String name;
    private Number[] data = new Number[0];

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setBarWidth(String width) {
    }

    public void setColor(String color) {
    }

    public void setAnimationDuration(int millis) {
    }

    public void setData(Number[] data) {
        this.data = data;
    }
}

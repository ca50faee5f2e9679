// Stand-in for the Cosmic platform's chart axis (kd.bos.form.chart.Axis).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categories) {
        this.categorys = categories;
    }

    public void setPropValue(String key, Object value) {
    }
}

// Stand-in for the Cosmic platform's chart axis (kd.bos.form.chart.Axis).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public Axis(String name, AxisType type) {
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categories) {
        this.categorys = categories;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}

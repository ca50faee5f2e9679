// Stand-in for the Cosmic platform's container control (kd.bos.form.container.Container).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /**
     * This stub ignores the controls, unlike the platform's container, which adds them.
     */
    public void addControls(List<Map<String, Object>> controls) {
    }
}

// Stand-in for the Cosmic platform's panel metadata (kd.bos.metadata.form.container.ContainerAp).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;

public class ContainerAp extends ControlAp {
    private LocaleString name;
    private final List<ControlAp> items = new ArrayList<>();

    public void setCollapsible(boolean collapsible) {
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setGrow(int grow) {
    }

    public void setShrink(int shrink) {
    }

    public void setStyle(Style style) {
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", getKey());
        control.put("name", String.valueOf(name));
        return control;
    }

    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp item : items) {
            // Builds a Button for a ButtonAp and a TextEdit for any other item, whereas the
            // platform builds the control that each item's own metadata describes.
            Control control = item instanceof ButtonAp ? new Button() : new TextEdit();
            control.setKey(item.getKey());
            container.getItems().add(control);
        }
        return container;
    }
}

// Stand-in for the Cosmic platform's combo field editor (kd.bos.form.field.ComboEdit).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private IDataEntityProperty property;
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
    }

    /**
     * This stub ignores the flag, whereas the platform's combo editor marks the field as required.
     */
    public void setMustInput(boolean mustInput) {
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}

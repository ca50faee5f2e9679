// Stand-in for the Cosmic platform's common filter column (kd.bos.filter.CommonFilterColumn).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
    }

    public void setDefaultValues(List<Object> values) {
        getDefaultValues().clear();
        getDefaultValues().addAll(values);
    }
}

// Stand-in for the Cosmic platform's bill list control (kd.bos.list.BillList).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }
}

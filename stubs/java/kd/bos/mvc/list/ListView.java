// Stand-in for the Cosmic platform's list view (kd.bos.mvc.list.ListView).
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListView treeListView = new TreeListView();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public Object getTreeListView() {
        return treeListView;
    }

    @Override
    public void refresh() {
    }
}

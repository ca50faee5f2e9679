// Stand-in for the Cosmic platform's list filter parameter (kd.bos.entity.filter.FilterParameter).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters = filters;
    }

    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }
}

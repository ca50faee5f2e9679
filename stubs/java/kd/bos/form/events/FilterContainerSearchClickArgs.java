// Stand-in for the Cosmic platform's filter search event (kd.bos.form.events.FilterContainerSearchClickArgs).
package kd.bos.form.events;

import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final FilterParameter filterParameter;
    private final Map<String, Object> filterValues;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(FilterParameter filterParameter, Map<String, Object> filterValues,
            SearchClickEvent searchClickEvent) {
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
        this.searchClickEvent = searchClickEvent;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}

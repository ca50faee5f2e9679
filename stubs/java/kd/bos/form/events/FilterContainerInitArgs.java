// Stand-in for the Cosmic platform's filter container init event (kd.bos.form.events.FilterContainerInitArgs).
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterContainerInitEvent.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}

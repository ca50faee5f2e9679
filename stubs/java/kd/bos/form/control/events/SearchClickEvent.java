// Stand-in for the Cosmic platform's filter search event (kd.bos.form.control.events.SearchClickEvent).
package kd.bos.form.control.events;

import java.util.Map;

public class SearchClickEvent {
    private final Map<String, Object> filterValues;

    public SearchClickEvent(Map<String, Object> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}

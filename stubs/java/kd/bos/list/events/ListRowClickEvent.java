// Stand-in for the Cosmic platform's list row click event (kd.bos.list.events.ListRowClickEvent).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) {
        super(source);
    }

    public int getPageIndex() {
        return 0;
    }
}

// Stand-in for the Cosmic platform's list row click event (kd.bos.list.events.ListRowClickEvent).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private final int row;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public int getPageIndex() {
        return 0;
    }
}

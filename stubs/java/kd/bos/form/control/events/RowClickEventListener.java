// Stand-in for the Cosmic platform's entry row click listener (kd.bos.form.control.events.RowClickEventListener).
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}

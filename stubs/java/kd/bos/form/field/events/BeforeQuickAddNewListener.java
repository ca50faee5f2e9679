// Stand-in for the Cosmic platform's quick-add listener (kd.bos.form.field.events.BeforeQuickAddNewListener).
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}

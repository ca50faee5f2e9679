// Stand-in for the Cosmic platform's quick-add event (kd.bos.form.field.events.BeforeQuickAddNewEvent).
package kd.bos.form.field.events;

public class BeforeQuickAddNewEvent {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

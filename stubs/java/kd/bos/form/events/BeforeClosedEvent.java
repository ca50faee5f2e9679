// Stand-in for the Cosmic platform's before-closed event (kd.bos.form.events.BeforeClosedEvent).
package kd.bos.form.events;

public class BeforeClosedEvent {
    private boolean checkDataChange = true;

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean check) {
        this.checkDataChange = check;
    }
}

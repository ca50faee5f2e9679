// Stand-in for the Cosmic platform's before-closed event (kd.bos.form.events.BeforeClosedEvent).
package kd.bos.form.events;

public class BeforeClosedEvent {
    public void setCheckDataChange(boolean check) {
    }
}

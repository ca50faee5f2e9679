// Stand-in for the Cosmic platform's before-click event (kd.bos.form.control.events.BeforeClickEvent).
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}

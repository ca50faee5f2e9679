// Stand-in for the Cosmic platform's click listener (kd.bos.form.control.events.ClickListener).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}

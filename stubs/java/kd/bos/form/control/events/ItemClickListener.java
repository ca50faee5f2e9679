// Stand-in for the Cosmic platform's toolbar item click listener (kd.bos.form.control.events.ItemClickListener).
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}

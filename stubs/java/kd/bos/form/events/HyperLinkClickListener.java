// Stand-in for the Cosmic platform's hyperlink click listener (kd.bos.form.events.HyperLinkClickListener).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}

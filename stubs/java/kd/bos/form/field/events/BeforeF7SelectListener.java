// Stand-in for the Cosmic platform's F7 select listener (kd.bos.form.field.events.BeforeF7SelectListener).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}

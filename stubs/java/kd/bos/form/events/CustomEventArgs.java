// Stand-in for the Cosmic platform's custom event (kd.bos.form.events.CustomEventArgs).
package kd.bos.form.events;

public class CustomEventArgs {
    private final String key;

    public CustomEventArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

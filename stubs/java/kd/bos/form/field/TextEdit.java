// Stand-in for the Cosmic platform's text field editor (kd.bos.form.field.TextEdit).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnable(String key, boolean enable, int rowIndex) {
        this.enabled = enable;
    }
}

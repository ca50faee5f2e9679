// Stand-in for the Cosmic platform's control metadata (kd.bos.metadata.form.ControlAp).
package kd.bos.metadata.form;

public class ControlAp {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

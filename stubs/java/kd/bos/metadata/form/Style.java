// Stand-in for the Cosmic platform's control style (kd.bos.metadata.form.Style).
package kd.bos.metadata.form;

public class Style {
    public void setBorder(Border border) {
    }
}

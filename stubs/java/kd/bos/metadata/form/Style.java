// Stand-in for the Cosmic platform's control style (kd.bos.metadata.form.Style).
package kd.bos.metadata.form;

public class Style {
    private Border border;

    public void setBorder(Border border) {
        this.border = border;
    }
}

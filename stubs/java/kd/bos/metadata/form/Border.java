// Stand-in for the Cosmic platform's border style (kd.bos.metadata.form.Border).
package kd.bos.metadata.form;

public class Border {
    private String top;

    public void setTop(String top) {
        this.top = top;
    }
}

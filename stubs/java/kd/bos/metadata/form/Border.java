// Stand-in for the Cosmic platform's border style (kd.bos.metadata.form.Border).
package kd.bos.metadata.form;

public class Border {
    public void setTop(String top) {
    }
}

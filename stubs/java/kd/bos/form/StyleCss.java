// Stand-in for the Cosmic platform's inline style (kd.bos.form.StyleCss).
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}

// Stand-in for the Cosmic platform's form open style (kd.bos.form.OpenStyle).
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setInlineStyleCss(StyleCss css) {
    }
}

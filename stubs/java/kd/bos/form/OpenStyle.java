// Stand-in for the Cosmic platform's form open style (kd.bos.form.OpenStyle).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }
}

// Stand-in for the Cosmic platform's combo item metadata (kd.bos.metadata.entity.commonfield.ComboItem).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public void setCaption(LocaleString caption) {
    }

    public void setValue(String value) {
    }
}

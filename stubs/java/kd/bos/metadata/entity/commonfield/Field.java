// Stand-in for the Cosmic platform's field metadata base (kd.bos.metadata.entity.commonfield.Field).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    private String key;
    private LocaleString name;
    private LocaleString description;
    private boolean mustInput;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

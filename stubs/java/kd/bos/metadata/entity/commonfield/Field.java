// Stand-in for the Cosmic platform's field metadata base (kd.bos.metadata.entity.commonfield.Field).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public void setDescription(LocaleString description) {
    }

    public void setMustInput(boolean mustInput) {
    }
}

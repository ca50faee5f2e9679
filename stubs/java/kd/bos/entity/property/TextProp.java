// Stand-in for the Cosmic platform's text field property (kd.bos.entity.property.TextProp).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextProp implements IDataEntityProperty {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ignores the display name, which the platform's TextProp keeps.
     */
    public void setDisplayName(LocaleString displayName) {
    }

    public void setPassword(boolean password) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setAlias(String alias) {
    }
}

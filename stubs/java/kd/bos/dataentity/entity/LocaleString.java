// Stand-in for the Cosmic platform's multilingual text (kd.bos.dataentity.entity.LocaleString): one default text.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

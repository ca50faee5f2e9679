// Stand-in for the Cosmic platform's text field metadata (kd.bos.metadata.entity.commonfield.TextField).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private int maxLength;
    private boolean password;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}

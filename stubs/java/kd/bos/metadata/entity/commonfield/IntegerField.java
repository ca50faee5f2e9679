// Stand-in for the Cosmic platform's integer field metadata (kd.bos.metadata.entity.commonfield.IntegerField).
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
    public void setDataScope(String dataScope) {
    }
}

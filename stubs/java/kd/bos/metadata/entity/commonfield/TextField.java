// Stand-in for the Cosmic platform's text field metadata (kd.bos.metadata.entity.commonfield.TextField).
package kd.bos.metadata.entity.commonfield;

public class TextField {
}

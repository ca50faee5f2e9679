// Stand-in for the Cosmic platform's multi-line text field metadata (kd.bos.metadata.entity.commonfield.TextAreaField).
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}

// Stand-in for the Cosmic platform's message type (kd.bos.form.MessageTypes).
package kd.bos.form;

public enum MessageTypes {
    Default
}

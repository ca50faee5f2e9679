// Stand-in for the Cosmic platform's form show type (kd.bos.form.ShowType).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}

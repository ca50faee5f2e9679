// Stand-in for the Cosmic platform's label control (kd.bos.form.control.Label).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Label extends Control {
    private String text;
    private String operationKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}

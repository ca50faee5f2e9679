// Stand-in for the Cosmic platform's button control (kd.bos.form.control.Button).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private String operationKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }
}

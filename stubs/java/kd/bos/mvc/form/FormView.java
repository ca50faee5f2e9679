// Stand-in for the Cosmic platform's form view (kd.bos.mvc.form.FormView).
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public class FormView implements IFormView {
    public IDataModel getModel() {
        return null;
    }

    public <T extends Control> T getControl(String key) {
        return null;
    }

    public FormShowParameter getFormShowParameter() {
        return null;
    }

    public IPageCache getPageCache() {
        return null;
    }

    public IFormView getParentView() {
        return null;
    }

    public <T> T getService(Class<T> type) {
        return null;
    }

    public void showTipNotification(String message) {
    }

    public void showErrorNotification(String message) {
    }

    public void showSuccessNotification(String message) {
    }

    public void showMessage(String message, String detail, MessageTypes type) {
    }

    public void showForm(FormShowParameter parameter) {
    }

    public void showUpload(UploadOption option, String callbackKey) {
    }

    public void setVisible(Boolean visible, String... keys) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    public void createControlIndex(List<Control> items) {
    }

    public void invokeOperation(String operateKey) {
    }

    public void returnDataToParent(Object data) {
    }

    public void download(String url) {
    }

    public String getEntityId() {
        return null;
    }
}

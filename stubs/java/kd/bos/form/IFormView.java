// Stand-in for the Cosmic platform's form view (kd.bos.form.IFormView).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void showUpload(UploadOption option, String callbackKey);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<Control> items);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    void download(String url);

    String getEntityId();
}

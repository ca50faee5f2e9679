/*
 * Opens platform pages in a new main tab: list pages for an entity, plain forms and base-data
 * forms. Every showListPage overload ends in the four-argument version, which defaults the list
 * form to "bos_list" and the custom parameters to none. Custom parameters are attached only when
 * the map is not empty.
 */
package kd.ebg.receipt.formplugin.plugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;

public class ShowPageUtil {
    public ShowPageUtil() {
    }

    /**
     * Passes an empty map, which the isEmpty check then skips, so no custom parameters are set.
     */
    public static void showListPage(String entityKey, IFormView view) {
        showListPage(entityKey, new HashMap(), view);
    }

    public static void showListPage(String entityKey, Map<String, Object> customParams, IFormView view) {
        showListPage(entityKey, "bos_list", customParams, view);
    }

    /**
     * Same as the four-argument version with formId moved to the end; the arguments are reordered
     * when delegating.
     */
    public static void showListPage(String entityKey, Map<String, Object> customParams, IFormView view, String formId) {
        showListPage(entityKey, formId, customParams, view);
    }

    public static void showListPage(String entityKey, String formId, IFormView view) {
        showListPage(entityKey, formId, null, view);
    }

    /**
     * entityKey becomes the bill form shown inside the list form named by formId.
     */
    public static void showListPage(String entityKey, String formId, Map<String, Object> customParams, IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(formId);
        showParameter.setBillFormId(entityKey);
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    public static void showFormPage(String entityKey, IFormView view) {
        showFormPage(entityKey, null, view);
    }

    /**
     * Opens entityKey itself as the form, always in edit status and always as a main new tab.
     */
    public static void showFormPage(String entityKey, Map<String, Object> customParams, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityKey);
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        view.showForm(showParameter);
    }

    public static void showBaseFormPage(String entityKey, IFormView view) {
        showBaseFormPage(entityKey, null, view, null, ShowType.MainNewTabPage);
    }

    /**
     * Unlike the other methods, this one lets the caller pick the show type. When a plugin is
     * given, it gets a close callback with action id "test", so that plugin is called back when
     * the page closes.
     */
    public static void showBaseFormPage(String entityKey, Map<String, Object> customParams, IFormView view, IFormPlugin plugin, ShowType showType) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityKey);
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }

        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setStatus(OperationStatus.EDIT);
        if (plugin != null) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "test"));
        }

        view.showForm(showParameter);
    }

}

/*
 * Handles three operations on a list of bank connection records before they run. For "delete",
 * each selected row is checked through ReceiptDownloadConnectMonitorUtils, and any exception
 * cancels the delete and shows its message. For "test_connect", each selected row is tested on its
 * own with a per-row notification, and the list is refreshed afterwards. For
 * "test_connect_setting", a modal settings form opens, and its close callback refreshes the list
 * when it returns "success".
 */
package kd.ebg.receipt.formplugin.plugin.monitor.connect;

import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;

public class ReceiptConnectMonitorListPlugin extends AbstractListPlugin {
    private static final String ENTITY_KEY = "receipt_bank_login";
    private static final String TEST_CONNECT_BUTTON = "testconnect";
    private static final String TEST_CONNECT_OPERATION_KEY = "test_connect";
    private static final String TEST_CONNECT_SETTING_KEY = "test_connect_setting";


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only an exception from isMeetConditionDelete blocks the delete. The first row that
        // throws stops the remaining checks and cancels the whole operation.
        if (Objects.equals("delete", operateKey)) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
                // With nothing selected, a tip is shown and the delete is cancelled before any row
                // is checked.
                if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptConnectMonitorListPlugin_0", "ebg-receipt-formplugin"));
                    //取消操作
                    args.setCancel(true);
                    return;
                }

                ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
                listSelectedRowCollection.forEach(selectedRow -> {
                    // The primary key is cast to Long. A key of another type throws
                    // ClassCastException, which the catch below turns into a tip and a cancelled
                    // delete.
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    receiptDownloadConnectMonitorUtils.isMeetConditionDelete(fid);
                });
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
                args.setCancel(true);
            }
        }
        if (Objects.equals(TEST_CONNECT_OPERATION_KEY, operateKey)) {

            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptConnectMonitorListPlugin_0", "ebg-receipt-formplugin"));
                // With nothing selected, the method shows a tip and returns here, so the settings
                // check further down is not reached.
                return;
            }
            // Each row gets its own utils instance and its own try block. A failed test therefore
            // shows an error for that row and does not stop the rows after it. For example, with
            // three rows where the second fails, the user sees success, error, success.
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                ReceiptDownloadConnectMonitorUtils
                        receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
                try {
                    receiptDownloadConnectMonitorUtils.testConnect(fid, false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。",
                            "ReceiptConnectMonitorListPlugin_1", "ebg-receipt-formplugin"));
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            });
            // Runs once after all rows are tested, so the list shows the updated connection
            // states.
            this.getView().invokeOperation("refresh");

        }

        if (StringUtils.equals(TEST_CONNECT_SETTING_KEY, operateKey)) {
            showSettingPage();
        }
    }


    /**
     * Opens the settings form modally in edit status. The close callback is registered on this
     * plugin, so closing the form lands in closedCallBack below.
     */
    public void showSettingPage() {
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("receipt_c_monitor_setting");
        StyleCss style = new StyleCss();

        //添加showParameter的显示类型为模式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the return data "success" triggers a refresh. Closing without data, or with any
        // other value, leaves the list unchanged. The callback action id is not checked.
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                getView().invokeOperation("refresh");
            }
        }

    }


}

/*
 * Restricts a detail list to the rows of one task and lets the user queue failed uploads again.
 * When the list is opened with a taskId custom parameter, setFilter keeps only rows whose refid
 * matches that task, and it also drops the main organisation filter. For the "reupload" operation,
 * beforeDoOperation reloads each selected row through the repository and resets only rows marked
 * as failed to the not-uploaded state. It then saves them in one batch and refreshes the list, or
 * it cancels with a tip when no selected row had failed.
 */
package kd.ebg.receipt.formplugin.plugin.reconciliation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReconciliationDetailListPlugin extends AbstractListPlugin {

    /**
     * Fetched from the Spring context when the plugin is created; it is used to reload each
     * selected row by primary key so the status check reads the stored record rather than the list
     * cell.
     */
    private ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository
            = SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // If the opener set no taskId, no task filter is added and the list shows rows of every
        // task.
        Long taskId = (Long) formShowParameter.getCustomParam("taskId");
        if (taskId != null) {
            // refid is compared as text, so a task id of 1001 matches refid "1001".
            e.getQFilters().add(new QFilter("refid", "=", String.valueOf(taskId)));
        }
        // Clearing the main organisation filter keeps the list from hiding task rows by
        // organisation; only the filters added above and by the superclass stay in force.
        if (e.getMainOrgQFilter() != null) {
            e.setMainOrgQFilter(null);
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            // On an empty selection nothing is reset and the operation is not cancelled.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
                listSelectedRowCollection.forEach(selectedRow -> {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    DynamicObject dynamicObject = reconciliationDownloadListDetailRepository.selectById(fid);
                    // Rows in any status other than failed are skipped without a message; they
                    // only matter if every selected row is skipped.
                    if (dynamicObject != null
                            && UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")) {
                        dynamicObject.set("upload_flag",
                                UploadStatusEnum.UN_UPLOAD.getId());
                        // Resetting the retry count, error message and upload time along with the
                        // flag puts the row back in the same state as a row never uploaded.
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }
                });
                // Cancelling here stops the reupload operation when none of the selected rows was
                // in the failed state.
                if (CollectionUtils.isEmpty(needResetUploadTaskList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择。",
                            "ReconciliationDetailListPlugin_0", "ebg-receipt-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                // The operation is not cancelled on this path, so it goes on after the reset rows
                // are saved, and the refresh makes the list show their new status.
                SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

}

/*
 * Runs the reconciliation-statement result list. The reupload operation loads each selected
 * statement detail, resets the ones whose upload failed back to un-uploaded and saves them in one
 * call. The list query drops the main organisation filter.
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

/**
 * 对账单下载结果listplugin
 */
public class ReconciliationResultListPlugin extends EbgCommonFilterContainerPlugin {

    /**
     * Loads statement detail rows by primary key for the reupload operation.
     */
    private ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository =
            SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
            //上传失败的对账单可以选择重新上传
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            // An empty selection does nothing and shows no tip.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                List<DynamicObject> needResetUploadTaskList = new ArrayList<DynamicObject>(16);
                listSelectedRowCollection.forEach(sel -> {
                    Long fid = (Long) sel.getPrimaryKeyValue();
                    DynamicObject dynamicObject = reconciliationDownloadListDetailRepository.selectById(fid);
                    // Rows that are missing or not in UPLOAD_FAIL are skipped. Selected rows are
                    // reset to the same values the task list uses when it resets failed uploads:
                    // flag, retry count, error text, and time set to -1.
                    if (dynamicObject != null &&
                            UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")) {
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }
                });
                //更新数据
                if (!CollectionUtils.isEmpty(needResetUploadTaskList)) {
                    SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择。",
                            "ReconciliationResultListPlugin_1", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //过滤掉组织过滤的参数
        if (e.getMainOrgQFilter() != null) {
            e.setMainOrgQFilter(null);
        }
    }
}

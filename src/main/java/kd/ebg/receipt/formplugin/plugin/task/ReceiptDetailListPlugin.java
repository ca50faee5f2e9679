/*
 * Manages a list of receipt download detail records that can be limited to one task, and adds two
 * operations to it. setFilter keeps only the rows whose refid equals the taskId passed by the
 * opening page. "reupload" resets selected records whose upload failed back to not uploaded and
 * saves them. "edit_receipt_no" accepts exactly one record that uploaded successfully but failed
 * matching, then opens the receipt_match_update modal with its id and detail_no, and the list
 * refreshes when that modal returns "success".
 */
package kd.ebg.receipt.formplugin.plugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptDetailListPlugin extends AbstractListPlugin {
    
    /**
     * Taken from the Spring context when the plugin is constructed; it loads each selected record
     * by primary key.
     */
    private DownloadListDetailRepository downloadListDetailRepository
            = SpringContextUtil.getBean(DownloadListDetailRepository.class);
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // taskId must be a Long or the cast fails; without it, no task filter is added.
        Long taskId = (Long) ((ListShowParameter) this.getView().getFormShowParameter()).getCustomParam("taskId");
        if (taskId != null) {
            // The task id is compared as a string against refid.
            e.getQFilters().add(new QFilter("refid", "=",String.valueOf(taskId)));
        }
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
            //获取所有选中记录
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            // With nothing selected, no record changes and the operation is not cancelled.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                //符合条件需要执行重新上传的数据
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
                //顺序遍历
                listSelectedRowCollection.forEach(selectedRow -> {
                    // The list's primary key is assumed to be a Long.
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    //找到明细表的实体
                    DynamicObject dynamicObject = downloadListDetailRepository.selectById(fid);
                    if (dynamicObject != null) {
                        // Only failed uploads are reset; records that are missing or in any other
                        // upload state are skipped without a message.
                        if (UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")) {
                            //上传状态 置为未上传
                            dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                            // Besides the status, this clears the retry count and error message
                            // and sets upload_time to -1.
                            dynamicObject.set("upload_redo", 0);
                            dynamicObject.set("upload_exp_msg", "");
                            dynamicObject.set("upload_time", -1);
                            needResetUploadTaskList.add(dynamicObject);
                        }
                    }
                });
                
                // If no selected record qualified, the operation is cancelled so nothing is saved
                // or refreshed.
                if (CollectionUtils.isEmpty(needResetUploadTaskList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择。"
                            , "ReceiptDetailListPlugin_1",
                            "ebg-receipt-formplugin", new Object[0]));
                    //结束操作
                    args.setCancel(true);
                    return;
                }
                //修改状态
                SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
                //刷新
                this.getView().invokeOperation("refresh");
            }
        }
        // Checked independently of "reupload", against the same selected rows.
        if (StringUtils.equals("edit_receipt_no", formOperate.getOperateKey())) {
            //获取所有选中记录
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                // More than one selected row is rejected before any record is loaded.
                if (listSelectedRowCollection.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。"
                            , "ReceiptDetailListPlugin_2",
                            "ebg-receipt-formplugin", new Object[0]));
                    //结束操作
                    args.setCancel(true);
                    return;
                }
                //符合条件需要修改回单号的数据
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
                //顺序遍历
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    //找到明细表的实体
                    DynamicObject dynamicObject = downloadListDetailRepository.selectById(fid);
                    if (dynamicObject != null) {
                        // A record qualifies only when matching failed and the upload succeeded.
                        if (MatchStatusEnum.FAIL.getId() == dynamicObject.getInt("match_flag") && UploadStatusEnum.UPLOAD_SUCCESS.getId() == dynamicObject.getInt("upload_flag")) {
                            needResetUploadTaskList.add(dynamicObject);
                        }
                        // A matched record or one that did not upload successfully cancels the
                        // operation. A record with a successful upload and a match status that is
                        // neither SUCCESS nor FAIL passes both checks without being added.
                        if (MatchStatusEnum.SUCCESS.getId() == dynamicObject.getInt("match_flag") || UploadStatusEnum.UPLOAD_SUCCESS.getId() != dynamicObject.getInt("upload_flag")) {
                            this.getView().showTipNotification(ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。"
                                    , "ReceiptDetailListPlugin_2",
                                    "ebg-receipt-formplugin", new Object[0]));
                            //结束操作
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                
                // This is reached when the selected record was not found, or in the unmatched case
                // described above.
                if (needResetUploadTaskList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传成功并且匹配失败的记录，请重新选择。"
                            , "ReceiptDetailListPlugin_3",
                            "ebg-receipt-formplugin", new Object[0]));
                    //结束操作
                    args.setCancel(true);
                    return;
                }
                
                if (needResetUploadTaskList.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。"
                            , "ReceiptDetailListPlugin_2",
                            "ebg-receipt-formplugin", new Object[0]));
                    //结束操作
                    args.setCancel(true);
                    return;
                }
                if (!CollectionUtils.isEmpty(needResetUploadTaskList)) {
                    DynamicObject dynamicObject = needResetUploadTaskList.get(0);
                    // detail_no is passed to the modal as the old receipt number.
                    String receiptNo = dynamicObject.getString("detail_no");
                    Long fid = dynamicObject.getLong("id");
                    showEditMatchNoPage(fid, receiptNo);
                }
            }
        }
        
    }
    
    
    /**
     * Opens receipt_match_update as a modal in edit status, passing the record id and the current
     * receipt number. The close callback key "test" is not checked in closedCallBack.
     */
    public void showEditMatchNoPage(Long fid, String receiptNo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("recordId", fid);
        showParameter.setCustomParam("old_receipt_no", receiptNo);
        showParameter.setFormId("receipt_match_update");
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);//设置页面状态为修改
        this.getView().showForm(showParameter);
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the String "success" triggers a refresh; other String results are ignored, and a
        // non-String result would fail the cast.
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            //返回成功时刷新列表
            if ("success".equals(result)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
    
}

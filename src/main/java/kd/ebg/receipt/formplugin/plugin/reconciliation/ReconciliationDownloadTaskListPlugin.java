/*
 * Runs the reconciliation-statement download task list. It sets default filter values from the
 * parameters the list was opened with and stores the chosen status filter in the page cache.
 * Before the platform runs an operation, it sends four operation keys to their handlers. The reset
 * handlers load each selected task or statement detail by primary key through the repositories,
 * change its status fields in memory, save it with SaveServiceHelper and refresh the list; when a
 * handler finds nothing valid it shows a tip and cancels the operation. Pages opened modally
 * report back through closedCallBack, which refreshes the list when the child returns
 * create_success.
 */
package kd.ebg.receipt.formplugin.plugin.reconciliation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

/**
 * 对账单下载任务列表按钮插件
 */
public class ReconciliationDownloadTaskListPlugin extends EbgCommonFilterContainerPlugin {

    /**
     * Form id of the modal page that creates a download task by hand.
     */
    private static final String ENTITY_KEY_RECONCIL_TASK_CREATE = "reconcil_task_create";
    /**
     * Repositories are fetched from the Spring context once per plugin instance; this one loads
     * download tasks by primary key.
     */
    private ReconciliationDownloadTaskRepository reconciliationDownloadTaskRepository =
            SpringContextUtil.getBean(ReconciliationDownloadTaskRepository.class);
    /**
     * Loads the statement detail rows of a task, filtered by their upload flag.
     */
    private ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository =
            SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);
    /**
     * Both are used only by resetTask, to find the bank login that belongs to the task's account
     * and to check that it is enabled.
     */
    private BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();
    private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // String.valueOf turns a missing filter value into the text "null", so it is normalised
        // before caching; with no status chosen, the cache holds "".
        String status = String.valueOf(args.getFilterValue("status"));
        if ("null".equalsIgnoreCase(status)) {
            status = "";
        }
        // Each search overwrites the value cached by the previous one.
        this.getPageCache().put("selectedStatus", status);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Defaults are applied only when the list was opened with custom params; a plain open
        // keeps the filter's own defaults.
        if (!CollectionUtils.isEmpty(paramMap)) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                // Only the status and trans_date columns get defaults; the other common filter
                // columns are left as they are.
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.equals("status") && paramMap.get("status") != null) {
                    // A status param of "-1" selects every status except failed and finished; any
                    // other value becomes the single default status.
                    if ("-1".equals(paramMap.get("status"))) {
                        //默认筛选：失败和完成的任务不查询
                        List<Integer> statusIds = TaskStatusEnum.getIDList();
                        // Items are removed through the iterator so the list can shrink while it
                        // is being walked without a ConcurrentModificationException.
                        Iterator<Integer> iterator = statusIds.iterator();
                        while (iterator.hasNext()) {
                            int status = iterator.next();
                            if (status == TaskStatusEnum.FAILED.getId()) {
                                iterator.remove();
                            }
                            if (status == TaskStatusEnum.FINISH.getId()) {
                                iterator.remove();
                            }
                        }
                        // Defaults are set as strings, so each integer id is converted, e.g. 2
                        // becomes "2".
                        List<Object> statuss = statusIds.stream().map(x -> x + "").collect(Collectors.toList());
                        commonFilterColumn.setDefaultValues(statuss);
                    } else {
                        commonFilterColumn.setDefaultValue((String) paramMap.get("status"));
                    }
                } else if (fieldName.equals("trans_date") && paramMap.get("trans_date") != null) {
                    // The same trans_date is used as both start and end, so the date range filter
                    // defaults to that single day.
                    List<Object> transDateRange = new ArrayList<Object>(16);
                    transDateRange.add(paramMap.get("trans_date"));
                    transDateRange.add(paramMap.get("trans_date"));
                    commonFilterColumn.setDefaultValues(transDateRange);
                }
            }

        }
    }

    /**
     * Operation keys that are not matched pass through unchanged; a handler stops the platform's
     * operation by cancelling args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("create_task_by_handle", formOperate.getOperateKey())) {
            showCreateTaskPage();
        } else if (StringUtils.equals("view_detail", formOperate.getOperateKey())) {
            showReceiptDetailPage(args);
        } else if (StringUtils.equals("reset_task", formOperate.getOperateKey())) {
            resetTask(args);
        } else if (StringUtils.equals("reset_upload_fail_task", formOperate.getOperateKey())) {
            resetUploadTask(args);
        }
    }

    /**
     * 重置上传失败的任务需要重置任务中上传失败的对账单
     */
    public void resetUploadTask(BeforeDoOperationEventArgs args){
        // Two lists are collected: statement details to reset, and parent tasks whose own upload
        // flag must also go back to un-uploaded.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        List<DynamicObject> needResetUploadTaskList = new ArrayList<DynamicObject>(16);
        List<DynamicObject> needResetTaskList = new ArrayList<DynamicObject>(16);
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(sel -> {
                Long fid = (Long) sel.getPrimaryKeyValue();
                DynamicObject downloadTask = reconciliationDownloadTaskRepository.selectById(fid);
                //查找任务记录下上传失败的对账单
                DynamicObject[] dynamicObjects = reconciliationDownloadListDetailRepository
                        .findByTaskIdAndUploadFlag(fid,
                        Long.parseLong(UploadStatusEnum.UPLOAD_FAIL.getId() + ""));
                // Only tasks with at least one failed detail are touched; a task with no failed
                // details is skipped without a message.
                if (dynamicObjects != null && dynamicObjects.length> 0){
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        //重置状态为待上传
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        // Retry count, error text and upload time (set to -1) are cleared together
                        // with the flag, so the row keeps no trace of the failed attempt.
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }
                    //任务状态是上传失败则重置为待上传
                    if (downloadTask.getInt("upload_flag") == UploadTaskStatusEnum.UPLOAD_FAIL.getId()){
                        downloadTask.set("upload_flag",UploadTaskStatusEnum.UN_UPLOAD.getId());
                        needResetTaskList.add(downloadTask);
                    }
                }
            });
        }
        //更新数据
        if (!CollectionUtils.isEmpty(needResetUploadTaskList)) {
            // Details are saved before tasks, and tasks are saved only when at least one detail
            // changed; the refresh then shows the new states.
            SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
            if (!CollectionUtils.isEmpty(needResetTaskList)) {
                SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            }
            this.getView().invokeOperation("refresh");
        } else {
            // Reached when no selected task had failed details, or when nothing was selected at
            // all.
            this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择。",
                    "ReconciliationDownloadTaskListPlugin_0", "ebg-receipt-formplugin"));
            args.setCancel(true);
        }
    }

     /**
     * 将失败/完成的任务重置为发起状态
     */
    public void resetTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // Each selected row is handled on its own. A row that cannot be reset shows a tip and
        // cancels, but rows already saved earlier in the loop stay saved.
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(sel -> {
                Long fid = (Long) sel.getPrimaryKeyValue();
                DynamicObject dynamicObject = reconciliationDownloadTaskRepository.selectById(fid);
                // Only FAILED or FINISH tasks may be reset; a task that cannot be found also falls
                // through to the tip below.
                if (dynamicObject != null && (TaskStatusEnum.FAILED.getId() == dynamicObject.getInt("status") ||
                        TaskStatusEnum.FINISH.getId() == dynamicObject.getInt("status"))) {
                    //账号所属前置机与任务记录的不一致时，改用账号的前置机
                    String customId = dynamicObject.getString("custom_id");
                    String bankLoginId = dynamicObject.getString("bank_login.number");
                    // The key starts from the task's customer id and bank login number and is used
                    // for the enabled-login lookup below.
                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);
                    Long acntId = dynamicObject.getLong("acc_no.id");
                    // The account's current bank login takes precedence: when it differs from the
                    // task's, the key is switched to it and the task's bank_login reference is
                    // replaced with the login found for it.
                    DynamicObject bankAcntRepositoryDynamicObject = bankAcntRepository.findById(acntId);
                    if(bankAcntRepositoryDynamicObject != null) {
                	String bankLoginName = bankAcntRepositoryDynamicObject.getString("bank_login.number");
                	if(!Objects.equals(bankLoginId, bankLoginName)) {
                	key.setBankLoginId(bankLoginName);
                	DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(key);
                	dynamicObject.set("bank_login",bankLogin);
                	}
                	}
                    // The enabled check applies to whichever login the key now points to, so a
                    // task moved to the account's login is checked against that login.
                    BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);
                    if (bankLogin == null || Objects.equals(bankLogin.getEnable(), "false")) {
                        this.getView().showTipNotification(ResManager.loadKDString("前置机已经被删除，无法重置对账单任务。",
                                "ReconciliationDownloadTaskListPlugin_1", "ebg-receipt-formplugin"));
                        args.setCancel(true);
                    } else {
                        // Sets status to CREATE, clears the retry count and error, marks the
                        // upload as not uploaded and sets complete_time to -1; each task is saved
                        // and the list refreshed separately.
                        dynamicObject.set("status", TaskStatusEnum.CREATE.getId());
                        dynamicObject.set("redo", 0);
                        dynamicObject.set("exp_msg", "");
                        dynamicObject.set("upload_flag",UploadTaskStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("complete_time", -1);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        this.getView().invokeOperation("refresh");
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("只有失败或完成的任务可以重置。",
                            "ReconciliationDownloadTaskListPlugin_2", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                }
            });
        }
    }

    public void showCreateTaskPage() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_KEY_RECONCIL_TASK_CREATE);
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        // The callback id is not checked in closedCallBack, so only the returned data decides
        // whether the list refreshes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        this.getView().showForm(showParameter);
    }

    public void showReceiptDetailPage(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // Only the first selected row is used; any other selections are ignored.
        Long fid = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = reconciliationDownloadTaskRepository.selectById(fid);
        if (dynamicObject != null && !StringUtils.isEmpty(dynamicObject.getString("status"))) {
            Long status = dynamicObject.getLong("status");
            // Status ids up to and including RETRYING count as not yet having results, so the
            // result list opens only for ids above it.
            if (status <= TaskStatusEnum.RETRYING.getId()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前状态不支持对账单下载结果查看。",
                        "ReconciliationDownloadTaskListPlugin_4", "ebg-receipt-formplugin"));
                args.setCancel(true);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("reconciliation_detail");
                StyleCss style = new StyleCss();
                style.setWidth("1000");
                style.setHeight("700");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getOpenStyle().setInlineStyleCss(style);
                // The result list receives the task's primary key as the custom param taskId.
                showParameter.setCustomParam("taskId", fid);
                showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前对账单任务记录不存在。",
                    "ReconciliationDownloadTaskListPlugin_3", "ebg-receipt-formplugin"));
            args.setCancel(true);
            // A missing task, or one with an empty status, also triggers a list refresh as well as
            // cancelling the operation.
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Refreshes only when the child page returns the string create_success; a null or any other
     * result leaves the list as it is.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 处理子页面返回的结果
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("create_success".equals(result)) {
                // 处理成功结果
                this.getView().invokeOperation("refresh");
            }
        }

    }


}

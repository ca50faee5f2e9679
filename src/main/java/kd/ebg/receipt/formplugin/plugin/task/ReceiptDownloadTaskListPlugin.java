/*
 * Backs the receipt download task list page: it seeds the common filter from custom parameters,
 * records the chosen status on search, and intercepts list operations to open child forms, reset
 * tasks, run a task or open its log. The reset paths load each selected task by primary key, check
 * its status and its bank login, change fields, save them through SaveServiceHelper and then
 * refresh the list. Forms opened from here register this plugin as their close callback, and
 * closedCallBack refreshes the list only when a child form returns "create_success". The
 * repositories are set up when the plugin is constructed: two come from singletons and two from
 * the Spring context.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.entity.filter.FilterParameter;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

public class ReceiptDownloadTaskListPlugin extends EbgCommonFilterContainerPlugin {

    /**
     * Form id of the modal opened by showCreateTaskPage for creating a task by hand.
     */
    private static final String ENTITY_KEY_RECEIPT_TASK_CREATE = "receipt_task_create";
    /**
     * Account repository; resetTask uses it to read the bank login the task's account is currently
     * bound to.
     */
    private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository;
    private DownloadListDetailRepository downloadListDetailRepository;
    /**
     * Bank login repository; both reset paths use it to confirm the task's bank login is still
     * enabled before changing the task.
     */
    private BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();

    /**
     * Resolves the task and download-detail repositories from the Spring context through
     * SpringContextUtil, so every event handler below can use them.
     */
    public ReceiptDownloadTaskListPlugin() {
        this.receiptDownloadTaskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
        this.downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
    }


    /**
     * After the base search handling, stores the status filter value in the page cache under
     * "selectedStatus" for other handlers of the page.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterParameter filters = args.getFilterParameter();
        filters.getQFilters();
        // String.valueOf turns a missing filter value into the text "null", which the next check
        // maps to an empty string, so clearing the status filter caches "" rather than "null".
        String status = String.valueOf(args.getFilterValue("status"));
        if ("null".equalsIgnoreCase(status)) {
            status = "";
        }
        getPageCache().put("selectedStatus", status);
    }

    /**
     * CommonFilterContainer 初始化时被调用
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base class sets up its columns first, then defaults taken from the form's custom
        // parameters are laid over them; with no custom parameters the filter keeps its normal
        // defaults.
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!CollectionUtils.isEmpty(paramMap)) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // Each of status, detail_flag and trans_date gets a default only when its
                // parameter is present; other columns and absent parameters are left untouched.
                if (fieldName.equals("status") && paramMap.get("status") != null) {
                    // The value "-1" selects every task status except FAILED and FINISH, built by
                    // removing those two ids from the full id list through the iterator, which
                    // allows removal during the loop.
                    if ("-1".equals(paramMap.get("status"))) {
                        List<Integer> integers = TaskStatusEnum.getIDList();
                        Iterator<Integer> iterator = integers.iterator();
                        while (iterator.hasNext()) {
                            int status = iterator.next();
                            if (status == TaskStatusEnum.FAILED.getId()) {
                                iterator.remove();
                            }
                            if (status == TaskStatusEnum.FINISH.getId()) {
                                iterator.remove();
                            }
                        }
                        // The remaining ids are turned into strings, the same form as the single
                        // default set in the else branch, which is cast from String.
                        List<Object> statuss = integers.stream().map(integer -> integer + "").collect(Collectors.toList());
                        commonFilterColumn.setDefaultValues(statuss);
                    } else {
                        // Any other status value becomes the single default; the cast requires the
                        // parameter to be a String.
                        commonFilterColumn.setDefaultValue((String) paramMap.get("status"));
                    }
                } else if (fieldName.equals("detail_flag") && paramMap.get("detail_flag") != null) {
                    commonFilterColumn.setDefaultValue((String) paramMap.get("detail_flag"));
                } else if (fieldName.equals("trans_date") && paramMap.get("trans_date") != null) {
                    // The same date is used as both range start and end, so a value D gives a
                    // default range covering only D.
                    List<Object> transDateRange = new ArrayList<>(16);
                    transDateRange.add(paramMap.get("trans_date"));
                    transDateRange.add(paramMap.get("trans_date"));
                    commonFilterColumn.setDefaultValues(transDateRange);
                }
            }

        }
    }

    /**
     * Dispatches on the operation key; handlers that reject or handle an operation themselves call
     * args.setCancel(true) so the framework does not go on with it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("create_task_by_handle", formOperate.getOperateKey())) {
            showCreateTaskPage();
        } else if (StringUtils.equals("view_receipt_detail", formOperate.getOperateKey())) {
            showReceiptDetailPage(args);
        } else if (StringUtils.equals("reset_fail_task", formOperate.getOperateKey())) {
            resetFailTask(args);
        } else if (StringUtils.equals("reset_task", formOperate.getOperateKey())) {
            resetTask(args);
        } else if (StringUtils.equals("reset_upload_fail_task", formOperate.getOperateKey())) {
            resetUploadTask(args);
        } else if (StringUtils.equals("view_log", formOperate.getOperateKey())) {
            // Only the first selected row is used; the operation is cancelled because the log list
            // is opened here directly.
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData != null && !listSelectedData.isEmpty()) {
                args.setCancel(true);
                Long selNumber = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                DynamicObject receiptTask = receiptDownloadTaskRepository.findById(selNumber);
                // Looks up the business type numbered "receipt" to pre-fill the log's business
                // filter; if none exists, the two bd_biz_name parameters are simply left out.
                QFilter filter = new QFilter("number", "=", "receipt");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aqap_business_type", "id,number,name", filter.toArray());

                Long logger_batch_no = selNumber;
                Long bankId = receiptTask.getLong("bank_version.id");
                Date modifyTime = receiptTask.getDate("modifytime");
                // The modify time is converted to the user's time zone as text and parsed back
                // with the same pattern, so the text must match "yyyy-MM-dd HH:mm:ss" or parsing
                // throws.
                String dateStr = DateUtil.transTimeZoneSystemToUser(modifyTime);
                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormat);
                LocalDateTime dateTime = LocalDateTime.parse(dateStr, dateTimeFormatter);
                // The log window runs from the start of the day 30 days before the task's modify
                // time to the end of its modify day, e.g. a task modified at 14:05 on day D gives
                // D-30 00:00 through the last moment of D.
                LocalDateTime startDate = LocalDateUtil.getFirstTimeByDate(LocalDateUtil.localDateTime2Date(dateTime.minusDays(30)));
                LocalDateTime endDate = LocalDateUtil.getLastTimeByDate(LocalDateUtil.localDateTime2Date(dateTime));
                String startTimeStr = LocalDateUtil.formatLocalDateTime(startDate, dateFormat);
                String endTimeStr = LocalDateUtil.formatLocalDateTime(endDate, dateFormat);

                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("aqap_new_log");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
                // The task's primary key serves as the log batch number, so the log list shows
                // entries written for this task.
                params.put("logger_batch_no", logger_batch_no.toString());
                params.put("trans_date_start", startTimeStr);
                params.put("trans_date_end", endTimeStr);
                params.put("bank_id", bankId.toString());
                if (dynamicObject != null) {
                    params.put("bd_biz_name_id", dynamicObject.get("id").toString());
                    params.put("bd_biz_name", dynamicObject.getString("number"));
                }
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);

            }
        } else if (StringUtils.equals("do_task", formOperate.getOperateKey())) {
            // Only one task may run at a time: selecting more than one row shows tip
            // ReceiptDownloadTaskListPlugin_6 and cancels.
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData != null && !listSelectedData.isEmpty()) {
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(ResManager.loadKDString("\u4e0d\u652f\u6301\u9009\u62e9\u591a\u6761\u4efb\u52a1\u6267\u884c\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u4efb\u52a1\u6267\u884c",
                            "ReceiptDownloadTaskListPlugin_6", "ebg-receipt-formplugin")));
                    args.setCancel(true);
                    return;
                }
                // Any Throwable from running the task is shown as a tip with its message and
                // cancels the operation; on success a notice (ReceiptDownloadTaskListPlugin_7) is
                // shown and the list is refreshed.
                try {
                    Long taskID = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                    ReceiptTaskUtils receiptTaskUtils = new ReceiptTaskUtils();
                    receiptTaskUtils.doReceiptTaskByTaskId(taskID);
                    getView().showSuccessNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(ResManager.loadKDString("\u56de\u5355\u4efb\u52a1\u5df2\u63d0\u4ea4\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\u56de\u5355\u4e0b\u8f7d\u7ed3\u679c",
                            "ReceiptDownloadTaskListPlugin_7", "ebg-receipt-formplugin")));
                    getView().invokeOperation("refresh");
                } catch (Throwable e) {
                    getView().showTipNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(e.getMessage()));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals("sett_sort", formOperate.getOperateKey())) {
            showSettTaskSort();
        }
    }

    /**
     * For each selected task, finds its download list details whose upload_flag is UPLOAD_FAIL and
     * resets them to UN_UPLOAD with retry count 0, empty message and upload_time -1. The task's
     * own upload_flag is reset from UPLOAD_FAIL to UN_UPLOAD only when at least one failed detail
     * was found.
     */
    public void resetUploadTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
        List<DynamicObject> needResetTaskList = new ArrayList<>(16);
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject downInfoDynamicObject = receiptDownloadTaskRepository.selectById(fid);
                DynamicObject[] downListDetailDynObjects =
                        downloadListDetailRepository.findByTaskIdAndUploadFlag(fid,
                                Long.parseLong(UploadStatusEnum.UPLOAD_FAIL.getId() + ""));
                if (downListDetailDynObjects != null && downListDetailDynObjects.length > 0) {
                    for (DynamicObject dy : downListDetailDynObjects) {
                        dy.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dy.set("upload_redo", 0);
                        dy.set("upload_exp_msg", "");
                        dy.set("upload_time", -1);
                        needResetUploadTaskList.add(dy);
                    }
                    if (downInfoDynamicObject.getInt("upload_flag") == UploadTaskStatusEnum.UPLOAD_FAIL.getId()) {
                        downInfoDynamicObject.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
                        needResetTaskList.add(downInfoDynamicObject);
                    }
                }
            });
        }
        // Details are saved first and tasks after them, and tasks are saved only when some details
        // were reset; e.g. three rows where one has two failed details save two details plus that
        // one task if its flag was UPLOAD_FAIL. If no row had failed details, tip
        // ReceiptDownloadTaskListPlugin_0 is shown and the operation cancelled.
        if (!CollectionUtils.isEmpty(needResetUploadTaskList)) {
            SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
            if (!CollectionUtils.isEmpty(needResetTaskList)) {
                SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            }
            getView().invokeOperation("refresh");
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u672a\u9009\u4e2d\u4e0a\u4f20\u5931\u8d25\u7684\u4efb\u52a1\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                    "ReceiptDownloadTaskListPlugin_0", "ebg-receipt-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Resets each selected FAILED or FINISH task to CREATE and deletes its download list details,
     * so the task starts over. Rows are handled and saved one by one, not in a batch as in
     * resetFailTask.
     */
    public void resetTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);
                if (dynamicObject != null && (TaskStatusEnum.FAILED.getId() == dynamicObject.getInt("status") || TaskStatusEnum.FINISH.getId() == dynamicObject.getInt("status"))
                ) {
                    String customId = dynamicObject.getString("custom_id");
                    String bankLoginId = dynamicObject.getString("bank_login.number");
                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);
                    // if the account is now bound to another bank login, switch the task to it
                    Long acntId = dynamicObject.getLong("acc_no.id");
                    // The account's bank login number is compared with the task's; on a mismatch
                    // the key is pointed at the account's login and the task's bank_login
                    // reference is replaced, so the enabled check below tests the new login.
                    DynamicObject bankAcntRepositoryDynamicObject = bankAcntRepository.findById(acntId);
                    if (bankAcntRepositoryDynamicObject != null) {
                        String acntBankLoginId = bankAcntRepositoryDynamicObject.getString("bank_login.number");
                        if (!Objects.equals(bankLoginId, acntBankLoginId)) {
                            key.setBankLoginId(acntBankLoginId);
                            DynamicObject bankLogin = bankLoginRepository.findDynamicByIdAndCustomId(key);
                            dynamicObject.set("bank_login", bankLogin);
                        }
                    }

                    // A missing login or one whose enable value is "false" rejects this row with
                    // tip ReceiptDownloadTaskListPlugin_1; return leaves only this row's lambda,
                    // so later rows are still processed.
                    BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);
                    if (bankLogin == null || Objects.equals(bankLogin.getEnable(), "false")) {
                        getView().showTipNotification(ResManager.loadKDString("\u524d\u7f6e\u673a\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u91cd\u7f6e\u56de\u5355\u4efb\u52a1\u3002",
                                "ReceiptDownloadTaskListPlugin_1", "ebg-receipt-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // Clears the retry count and error message and sets complete_time to -1 so the
                    // task is picked up as newly created.
                    dynamicObject.set("status", TaskStatusEnum.CREATE.getId());
                    dynamicObject.set("redo", 0);
                    dynamicObject.set("exp_msg", "");
                    dynamicObject.set("complete_time", -1);
                    // The task is saved before its details are deleted; if deletion throws, the
                    // Throwable is swallowed and the task stays reset with its old details.
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    // remove the download list details of the task
                    try {
                        DownloadListDetailService downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
                        if (downloadListDetailService != null) {
                            List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(fid);
                            List<Long> deleteIds = downloadListDetails.stream().map(DownloadListDetail::getId).collect(Collectors.toList());
                            if (!deleteIds.isEmpty()) {
                                downloadListDetailService.deleteAll(deleteIds);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // The list is refreshed once for every row that was reset.
                    getView().invokeOperation("refresh");
                } else {
                    // Each row that is neither FAILED nor FINISH shows tip
                    // ReceiptDownloadTaskListPlugin_2 and cancels, while rows already reset in
                    // this loop stay saved.
                    getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5931\u8d25\u6216\u5b8c\u6210\u7684\u4efb\u52a1\u53ef\u4ee5\u91cd\u7f6e\u3002",
                            "ReceiptDownloadTaskListPlugin_2", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                }
            });
        }
    }

    /**
     * Moves selected tasks whose status is FINISH or FAILED to RETRYING with the retry count,
     * message and completion time cleared, collecting them and saving them in one batch. Unlike
     * resetTask it does not switch bank logins or touch download list details.
     */
    public void resetFailTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        List<DynamicObject> needResetTaskList = new ArrayList<>(16);
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);
                if (dynamicObject != null && (TaskStatusEnum.FINISH.getId() == dynamicObject.getInt("status") || TaskStatusEnum.FAILED.getId() == dynamicObject.getInt("status"))) {
                    String customId = dynamicObject.getString("custom_id");
                    String bankLoginId = dynamicObject.getString("bank_login.number");
                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);
                    BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);
                    if (bankLogin == null || Objects.equals(bankLogin.getEnable(), "false")) {
                        getView().showTipNotification(ResManager.loadKDString("\u524d\u7f6e\u673a\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u91cd\u7f6e\u56de\u5355\u4efb\u52a1\u3002",
                                "ReceiptDownloadTaskListPlugin_1", "ebg-receipt-formplugin"));
                        args.setCancel(true);
                        // A row whose bank login is missing or disabled is skipped after the tip
                        // and cancel, yet the other eligible rows are still saved and the list
                        // refreshed below.
                        return;
                    }
                    dynamicObject.set("status", TaskStatusEnum.RETRYING.getId());
                    dynamicObject.set("redo", 0);
                    dynamicObject.set("exp_msg", "");
                    dynamicObject.set("complete_time", -1);
                    needResetTaskList.add(dynamicObject);
                }
            });
        }
        // An empty list means no selected row qualified, so tip ReceiptDownloadTaskListPlugin_3 is
        // shown and the operation cancelled.
        if (!CollectionUtils.isEmpty(needResetTaskList)) {
            SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            getView().invokeOperation("refresh");
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u672a\u9009\u4e2d\u4e0b\u8f7d\u4efb\u52a1\u72b6\u6001\u4e3a\u5931\u8d25\u7684\u4efb\u52a1\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                    "ReceiptDownloadTaskListPlugin_3", "ebg-receipt-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Opens the manual task creation form.
     */
    public void showCreateTaskPage() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_KEY_RECEIPT_TASK_CREATE);
        // An empty StyleCss leaves the modal at its default size.
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        // The close callback sends the child's return value to closedCallBack, which refreshes the
        // list after a successful creation.
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));

        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task sort setting form.
     */
    public void showSettTaskSort() {
        // Opens the "receipt_task_sort" form as a default-size modal whose close also goes to
        // closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("receipt_task_sort");
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));

        this.getView().showForm(showParameter);
    }

    /**
     * Opens the receipt detail list of the selected task.
     *
     * @param args
     */
    public void showReceiptDetailPage(BeforeDoOperationEventArgs args) {
        // Reads only the first selected row, so the caller must supply at least one selection.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        Long fid = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);
        // A task that no longer exists or has an empty status shows tip
        // ReceiptDownloadTaskListPlugin_4, cancels, and refreshes to drop the stale row.
        if (dynamicObject == null || StringUtils.isEmpty(dynamicObject.getString("status"))) {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u56de\u5355\u4efb\u52a1\u8bb0\u5f55\u4e0d\u5b58\u5728\u3002",
                    "ReceiptDownloadTaskListPlugin_4", "ebg-receipt-formplugin"));
            args.setCancel(true);
            getView().invokeOperation("refresh");
            return;
        }
        Long status = dynamicObject.getLong("status");
        // Status ids up to and including RETRYING are treated as having no download results yet,
        // which relies on the numeric order of the TaskStatusEnum ids.
        if (status <= TaskStatusEnum.RETRYING.getId()) {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u72b6\u6001\u4e0d\u652f\u6301\u56de\u5355\u4e0b\u8f7d\u7ed3\u679c\u67e5\u770b\u3002",
                    "ReceiptDownloadTaskListPlugin_5", "ebg-receipt-formplugin"));
            args.setCancel(true);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("receipt_detail");
        StyleCss style = new StyleCss();
        // Fixed 1000 by 700 modal; the task id is passed as the custom parameter "taskId" for the
        // detail list.
        style.setWidth("1000");
        style.setHeight("700");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCustomParam("taskId", fid);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        this.getView().showForm(showParameter);
    }

    /**
     * Every form opened here uses the same callback id, so the return value decides: only the
     * string "create_success" refreshes the list, and a null return is ignored; the cast requires
     * a String.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("create_success".equals(result)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}

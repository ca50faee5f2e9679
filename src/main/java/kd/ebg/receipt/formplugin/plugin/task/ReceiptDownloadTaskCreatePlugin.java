/*
 * Lets a user create receipt download tasks by hand from a bill form. Changing a field clears the
 * fields that depend on it. The lookup lists for bank version, bank login and account are filtered
 * by what is already chosen, and quick-add on the login field opens a separate modal form instead.
 * On the "submit_task" operation the plugin checks the inputs and builds task objects for one
 * account or for every receipt account. It saves them and sets a page-cache flag, which
 * beforeClosed reads to tell the parent form that creation succeeded.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.repository.EbcBankAcntRepository;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * 下载回单任务新增插件
 */
public class ReceiptDownloadTaskCreatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
        BeforeQuickAddNewListener {

    /**
     * Used only for the timing figures logged while tasks are built and saved.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDownloadTaskCreatePlugin.class);

    private static final String FIELD_KEY_BANK_VERSION = "bank_version";

    private static final String FIELD_KEY_BANK_LOGIN = "bank_login";

    private static final String FIELD_KEY_BANK_ACNT = "acc_no";

    /**
     * Form id opened as a modal by beforeQuickAddNew in place of the built-in quick-add.
     */
    private static final String ENTITY_KEY_BANK_LOGIN = "aqap_bank_login";

    private static final String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";

    /**
     * Service beans are fetched from the Spring context each time a plugin instance is
     * constructed, not injected.
     */
    private EbcBankAcntRepository ebcBankAcntRepository = SpringContextUtil.getBean(EbcBankAcntRepository.class);

    private DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);

    private CommonService commonService = SpringContextUtil.getBean(CommonService.class);

    /**
     * Clears fields downward because the account depends on the login and both depend on the
     * version. This keeps a stale choice from surviving a change that beforeF7Select would no
     * longer allow. For example, changing the version clears both login and account, while
     * changing the login clears only the account.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        if (StringUtils.equals(FIELD_KEY_BANK_VERSION, fieldKey)) {
            IDataModel model = this.getModel();
            model.setValue(FIELD_KEY_BANK_LOGIN, null);
            model.setValue(FIELD_KEY_BANK_ACNT, null);
        } else if (StringUtils.equals(FIELD_KEY_BANK_LOGIN, fieldKey)) {
            IDataModel model = this.getModel();
            model.setValue(FIELD_KEY_BANK_ACNT, null);
        }
    }

    /**
     * Each control is null-checked so a layout without that field still loads. Only the login
     * field gets a quick-add listener, so beforeQuickAddNew fires for that field alone.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册基础资料字段事件
        BasedataEdit bankLoginFieldEdit = this.getView().getControl(FIELD_KEY_BANK_LOGIN);
        if (bankLoginFieldEdit != null) {
            bankLoginFieldEdit.addBeforeF7SelectListener(this);
            bankLoginFieldEdit.addBeforeQuickAddNewListener(this);
        }

        BasedataEdit acntFieldEdit = this.getView().getControl(FIELD_KEY_BANK_ACNT);
        if (acntFieldEdit != null) {
            acntFieldEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit bankVersionFieldEdit = this.getView().getControl(FIELD_KEY_BANK_VERSION);
        if (bankVersionFieldEdit != null) {
            bankVersionFieldEdit.addBeforeF7SelectListener(this);
        }

        Toolbar toolbar = this.getView().getControl("tbmain");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The version list keeps only numbers returned by the common service as implemented, and
        // among those only entries with enable "1" and status "C". Approved-only display is turned
        // off so these filters decide what is listed.
        if (FIELD_KEY_BANK_VERSION.equals(fieldKey)) {
            //只显示已实现的银行版本
            List<String> bankVersionIDList = commonService.getImplBankVersionIdList();
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("number", "in", bankVersionIDList));
            qFilters.add(QFilter.of("enable=? and status=?", "1", "C"));

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
        // The login list is filtered only when a version is already chosen. It keeps logins in
        // that version's group that are enabled, belong to the current tenant and have config_type
        // "0". With no version chosen, no filter is set here.
        if (StringUtils.equals(fieldKey, FIELD_KEY_BANK_LOGIN)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            String bankVersion = (String) dataEntity.get(FIELD_KEY_BANK_VERSION + ".number");
            if (StringUtils.isNotBlank(bankVersion)) {
                model.getDataEntityType().getName();
                QFilter qFilter = QFilter.of("group.number=? and enable=? and custom_id=? and config_type=?", bankVersion, "1", RequestContext.get().getTenantId(), "0");
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else if (StringUtils.equals(fieldKey, FIELD_KEY_BANK_ACNT)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            String bankVersion = (String) dataEntity.get(FIELD_KEY_BANK_VERSION + ".number");
            String bankLogin = (String) dataEntity.get(FIELD_KEY_BANK_LOGIN + ".number");
            if (StringUtils.isNotBlank(bankVersion)) {
                model.getDataEntityType().getName();
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("group.number", "=", bankVersion));//银行版本
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.setShowApproved(false);
                //银企联账号
                if (StringUtils.isNotBlank(bankLogin)) {
                    qFilters.add(new QFilter("bank_login.number", "=", bankLogin));
                }
                //是否有回单
                qFilters.add(new QFilter("has_receipt", "=", "1"));
                //启用
                qFilters.add(new QFilter("enable", "=", "1"));
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    /**
     * Opens the login form full-size and modal in add-new mode, passing the current version
     * number, which may be null, as the "bankVersion" parameter. It then cancels the event so the
     * default quick-add form does not open as well.
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
        String bankVersion = (String) getModel().getDataEntity().get(ReceiptDownloadTaskCreatePlugin.FIELD_KEY_BANK_VERSION + ".number");

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(ReceiptDownloadTaskCreatePlugin.ENTITY_KEY_BANK_LOGIN);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("100%");
        styleCss.setHeight("100%");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("bankVersion", bankVersion);
        this.getView().showForm(baseShowParameter);

        beforeQuickAddNewEvent.setCancel(true);
    }

    /**
     * Only the "submit_task" operation is handled. Every failed check shows a tip, cancels the
     * operation and returns before any task is built or saved.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("submit_task", formOperate.getOperateKey())) {

            // 开始时间
            LocalDate startDate = LocalDateUtils.date2LocalDate((Date) this.getModel().getDataEntity().get("trans_start_date"));
            LocalDate endDate = LocalDateUtils.date2LocalDate((Date) this.getModel().getDataEntity().get("trans_end_date"));

            IDataModel model = this.getModel();
            String customID = RequestContext.get().getTenantId();
            String bankVersion = (String) model.getDataEntity().get("bank_version.number");
            String bankLogin = (String) model.getDataEntity().get("bank_login.number");
            String accno = (String) model.getDataEntity().get("acc_no.number");

            // The tenant context is set only around the future-date check and destroyed right
            // after, so later calls in this method run without it.
            EBContext eBContext = EBContext.builder().customID(customID).build();
            EBContext.setContext(eBContext);
            boolean isSupportFutureDate = AttachServiceUtil.isSupportFutureDate();
            EBContext.destroy();

            // Checks run in this order: both version and end date missing gives one combined
            // message, and each missing alone gives its own message. The start date is not checked
            // here.
            if (bankVersion == null && endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写“银行版本”、“回单日期范围”。",
                        "ReceiptDownloadTaskCreatePlugin_8",
                        "ebg-receipt-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            if (bankVersion == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写“银行版本”。",
                        "ReceiptDownloadTaskCreatePlugin_9",
                        "ebg-receipt-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            if (endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "回单结束日期不能为空。",
                        "ReceiptDownloadTaskCreatePlugin_0",
                        "ebg-receipt-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // When future dates are not supported, the end date must be strictly before today. An
            // end date of tomorrow fails here, today fails at the next check, and yesterday passes
            // both.
            if (!isSupportFutureDate && LocalDate.now().isBefore(endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("回单结束日期不能大于今天。",
                        "ReceiptDownloadTaskCreatePlugin_1",
                        "ebg-receipt-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!isSupportFutureDate && LocalDate.now().isEqual(endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持手动添加当日回单任务。",
                        "ReceiptDownloadTaskCreatePlugin_2",
                        "ebg-receipt-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            // Output collections filled by buildReceiptTaskDynamicObjects: new task objects to
            // save, and receipt info keyed by date to hand to handleReceiptInfo after the save.
            Map<LocalDate, String> needUpdReceiptInfoMap = Maps.newHashMapWithExpectedSize(8);
            List<DynamicObject> newTaskList = new ArrayList<>(16);

            long startTime = System.currentTimeMillis();
            //非全部，仅需要新建一张
            if (StringUtils.isNotEmpty(accno)) {
                // The account is looked up by number among enabled accounts. When none is found,
                // the operation is refused.
                DynamicObject acnt = ebcBankAcntRepository.getAcntByEnableAccno(accno);
                if (acnt == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "此账号不存在。",
                            "ReceiptDownloadTaskCreatePlugin_3",
                            "ebg-receipt-formplugin",
                            new Object[0]
                    ));
                    args.setCancel(true);
                    return;
                }
                // Only the exact string "0" in has_receipt is rejected here.
                if ("0".equals(acnt.get("has_receipt"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "此账号不不是回单账号。",
                            "ReceiptDownloadTaskCreatePlugin_4",
                            "ebg-receipt-formplugin",
                            new Object[0]
                    ));
                    args.setCancel(true);
                    return;
                }
                // Existing tasks for this account, version and date range are passed to the
                // builder together with the account record and the output collections.
                List<DownloadListTask> downloadListTasks = downloadTaskService.findByAccNoAndBankVersionIDAndTransDateBetween(accno, bankVersion, startDate, endDate);
                downloadTaskService.buildReceiptTaskDynamicObjects(downloadListTasks, accno, newTaskList, bankVersion, startDate, endDate, acnt, customID, needUpdReceiptInfoMap);

            } else {
                DynamicObject[] dynamicObjects;
                // A non-empty login takes priority, and the version is used only when no login is
                // chosen. Both queries request accounts with receipts.
                if (StringUtil.isNotNil(bankLogin)) {
                    dynamicObjects = ebcBankAcntRepository.selectByBankLoginAndHasReceipt(bankLogin, true);
                } else {
                    dynamicObjects = ebcBankAcntRepository.selectByBankVersionAndHasReceipt(bankVersion, true);
                }
                //没有账号则不允许新建任务
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "银行[%s]回单账号列表为空，请前往账号管理页面添加回单账号。",
                            "ReceiptDownloadTaskCreatePlugin_7",
                            "ebg-receipt-formplugin",
                            new Object[0]
                    ), bankVersion));
                    args.setCancel(true);
                    return;
                }
                // Existing tasks are queried once for the whole version with a null account
                // number. That one list is shared by the build call for each account in the loop
                // below.
                List<DownloadListTask> downloadListTasks = downloadTaskService.findByAccNoAndBankVersionIDAndTransDateBetween(null, bankVersion, startDate, endDate);
                for (DynamicObject accObject : dynamicObjects) {
                    String accNo = accObject.getString("number");
                    downloadTaskService.buildReceiptTaskDynamicObjects(downloadListTasks, accNo, newTaskList, bankVersion, startDate, endDate, accObject, customID, needUpdReceiptInfoMap);
                }
            }

            // Logs the build time in milliseconds, measured whether or not any task was produced.
            long endTime = System.currentTimeMillis();
            logger.monitorInfo("createTask-do：{} ms", (endTime - startTime));

            // An empty list means nothing is saved and no success flag is set, yet the operation
            // is not cancelled. The entity type for the batch save comes from the first task, so
            // every task in the list is saved as that type.
            if (!CollectionUtils.isEmpty(newTaskList)) {
                long saveStartTime = System.currentTimeMillis();
                SaveServiceHelper.save(newTaskList.get(0).getDataEntityType(), newTaskList.toArray());

                // Runs once per distinct date collected during building, only after the save has
                // completed.
                needUpdReceiptInfoMap.keySet().forEach(key -> ReceiptCommonAipUtil.handleReceiptInfo(customID, bankVersion, needUpdReceiptInfoMap.get(key), key, true));

                long saveEndTime = System.currentTimeMillis();
                logger.monitorInfo("createTask-batchUpdate：{} ms", (saveEndTime - saveStartTime));
                // The flag lives in the page cache so beforeClosed can read it later, after this
                // operation's event has finished.
                getPageCache().put("create_task_by_hand_success", "true");
            }
        }
    }

    /**
     * The data-change prompt is skipped on close. The parent receives "create_success" only when a
     * save in this session set the flag.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时不检查数据变更
        e.setCheckDataChange(false);
        if ("true".equals(getPageCache().get("create_task_by_hand_success"))) {
            getView().returnDataToParent("create_success");
        }
    }

}

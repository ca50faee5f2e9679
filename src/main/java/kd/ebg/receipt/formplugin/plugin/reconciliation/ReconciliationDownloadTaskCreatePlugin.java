/*
 * Drives a form that manually creates reconciliation statement download tasks from a chosen bank
 * version, an optional bank login and an optional account. The three fields form a chain: changing
 * one clears the fields below it, and each F7 lookup is filtered by the values above it.
 * Quick-adding a login opens the login form as a modal that receives the current bank version. On
 * "submit_task" the form checks the fields and date range, then builds tasks for either the chosen
 * account or every receipt account of the login or version. It saves them per account or in one
 * batch depending on the bank, and records success in the page cache so that closing the form can
 * report "create_success" to the parent.
 */
package kd.ebg.receipt.formplugin.plugin.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadTaskService;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.repository.EbcBankAcntRepository;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * Description 手工发起对账单下载任务
 *
 */
public class ReconciliationDownloadTaskCreatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
        BeforeQuickAddNewListener {


    private static final String FIELD_KEY_BANK_VERSION = "bank_version";

    private static final String FIELD_KEY_BANK_LOGIN = "bank_login";

    private static final String FIELD_KEY_BANK_ACNT = "acc_no";

    /**
     * Form id opened by beforeQuickAddNew in place of the default quick-add dialog for the login
     * field.
     */
    private static final String ENTITY_KEY_BANK_LOGIN = "aqap_bank_login";


    private EbcBankAcntRepository ebcBankAcntRepository =
            SpringContextUtil.getBean(EbcBankAcntRepository.class);
    private ReconciliationDownloadTaskService reconciliationDownloadTaskService =
            SpringContextUtil.getBean(ReconciliationDownloadTaskService.class);

    private CommonService commonService = SpringContextUtil.getBean(CommonService.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals(FIELD_KEY_BANK_VERSION, fieldKey)){
            IDataModel model = this.getModel();
            // Login and account lookups are filtered by the bank version, so any values picked
            // under the old version are cleared.
            model.setValue(FIELD_KEY_BANK_LOGIN, null);
            model.setValue(FIELD_KEY_BANK_ACNT, null);
            String bankVersion = (String) model.getDataEntity().get("bank_version.number");
            // When the version was cleared, the account field keeps whatever visibility it had
            // before.
            if(StringUtils.isNotEmpty(bankVersion)){
                boolean isBankOfReconciliation = commonService.isBankOfReconciliation(bankVersion);
                // A version the service reports as a reconciliation bank hides the account field;
                // since the account was just cleared, submitting then takes the path without an
                // account.
                if(isBankOfReconciliation){
                    getView().setVisible(false, FIELD_KEY_BANK_ACNT);
                }else{
                    getView().setVisible(true, FIELD_KEY_BANK_ACNT);
                }
            }
        }else if(StringUtils.equals(FIELD_KEY_BANK_LOGIN, fieldKey)){
            IDataModel model = this.getModel();
            // The account lookup is narrowed by login, so a new login invalidates the chosen
            // account.
            model.setValue(FIELD_KEY_BANK_ACNT, null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // This plugin listens for F7 on all three chain fields but for quick-add on the login
        // field only; the null checks let the form run without any of these controls.
        super.registerListener(e);
        BasedataEdit bankLoginFieldEdit = (BasedataEdit) this.getView()
                .getControl(FIELD_KEY_BANK_LOGIN);
        if(bankLoginFieldEdit != null){
            bankLoginFieldEdit.addBeforeF7SelectListener(this);
            bankLoginFieldEdit.addBeforeQuickAddNewListener(this);
        }
        BasedataEdit acntFieldEdit = (BasedataEdit) this.getView()
                .getControl(FIELD_KEY_BANK_ACNT);
        if(acntFieldEdit != null){
            acntFieldEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit bankVersionFieldEdit = (BasedataEdit) this.getView()
                .getControl(FIELD_KEY_BANK_VERSION);
        if(bankVersionFieldEdit != null){
            bankVersionFieldEdit.addBeforeF7SelectListener(this);
        }
        Toolbar toolbar = this.getView().getControl("tbmain");
        if(toolbar != null){
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Version choices are limited to the numbers the service returns that are also enabled
        // ("1") and in status "C".
        if("bank_version".equals(fieldKey)){
            List<String> bankVersionIDList = commonService.getReconciliationBankVersionIdList();
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("number", "in", bankVersionIDList));
            qFilters.add(QFilter.of("enable=? and status=?",  "1", "C"));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
        if (StringUtils.equals(fieldKey, FIELD_KEY_BANK_LOGIN)) {
            IDataModel model = getModel();
            // Without a chosen version, the login lookup gets no filter from this plugin.
            String bankVersion = (String) model.getDataEntity().get(FIELD_KEY_BANK_VERSION + ".number");
            if (StringUtils.isNotBlank(bankVersion)) {
                model.getDataEntityType().getName();
                // Logins must belong to the chosen version, be enabled, belong to the current
                // tenant and have config_type "0".
                QFilter qFilter = QFilter.of("group.number=? and enable=? and custom_id=? and config_type=?", bankVersion,
                        "1", RequestContext.get().getTenantId(), "0");
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else if (StringUtils.equals(fieldKey, FIELD_KEY_BANK_ACNT)) {
            IDataModel model = getModel();
            String bankVersion = (String) model.getDataEntity().get(FIELD_KEY_BANK_VERSION + ".number");
            String bankLogin = (String) model.getDataEntity().get(FIELD_KEY_BANK_LOGIN + ".number");
            // The account lookup requires a version. A login narrows it further when set, and only
            // enabled accounts flagged as receipt accounts are listed.
            if (StringUtils.isNotBlank(bankVersion)) {
                model.getDataEntityType().getName();
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("group.number", "=", bankVersion));
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.setShowApproved(false);
                if (StringUtils.isNotBlank(bankLogin)) {
                    qFilters.add(new QFilter("bank_login.number", "=", bankLogin));
                }
                qFilters.add(new QFilter("has_receipt", "=", "1"));
                qFilters.add(new QFilter("enable", "=", "1"));
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
        String bankVersion = (String) this.getModel().getDataEntity().get(FIELD_KEY_BANK_VERSION + ".number");
        // The modal fills the screen and opens in add-new status; bankVersion is passed even when
        // no version is chosen, in which case it is null.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(ENTITY_KEY_BANK_LOGIN);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("100%");
        styleCss.setHeight("100%");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("bankVersion", bankVersion);
        this.getView().showForm(baseShowParameter);
        // 不弹出默认框
        beforeQuickAddNewEvent.setCancel(true);
    }

    /**
     * 提交任务时校验填写内容，并按账号生成、保存对账单下载任务。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("submit_task", formOperate.getOperateKey())) {
            LocalDate startDate = LocalDateUtils.date2LocalDate((Date) this.getModel()
                    .getDataEntity().get("trans_start_date"));
            LocalDate endDate = LocalDateUtils.date2LocalDate((Date) this.getModel()
                    .getDataEntity().get("trans_end_date"));
            IDataModel model = getModel();

            String customID = RequestContext.get().getTenantId();
            String bankVersion = (String) model.getDataEntity().get(FIELD_KEY_BANK_VERSION + ".number");
            String bankLogin = (String) model.getDataEntity().get(FIELD_KEY_BANK_LOGIN + ".number");
            String accno = (String) model.getDataEntity().get(FIELD_KEY_BANK_ACNT + ".number");


            // The context is set only long enough to ask whether future dates are allowed, then
            // destroyed before the checks below.
            EBContext ebContext = EBContext.builder().customID(customID).build();
            EBContext.setContext(ebContext);
            boolean isSupportFutureDate = AttachServiceUtil.isSupportFutureDate();
            EBContext.destroy();

            // Missing fields are checked in a fixed order: both missing gives one combined tip,
            // then the version alone, then the end date alone. The start date is not checked here.
            if (bankVersion == null && endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“银行版本”、“回单日期范围”。",
                        "ReconciliationDownloadTaskCreatePlugin_5", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            if (bankVersion == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“银行版本”。",
                        "ReconciliationDownloadTaskCreatePlugin_6", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            if (endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“回单日期范围”。",
                        "ReconciliationDownloadTaskCreatePlugin_7", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            // Without future-date support the end date must be strictly before today. For example,
            // if today is the 10th, an end date of the 11th fails this check and the 10th fails
            // the next one.
            if(!isSupportFutureDate && LocalDate.now().isBefore(endDate)){
                this.getView().showTipNotification(ResManager.loadKDString("对账单结束日期不能大于今天。",
                        "ReconciliationDownloadTaskCreatePlugin_0", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            if(!isSupportFutureDate && LocalDate.now().isEqual(endDate)){
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持手动添加当日对账单任务。",
                        "ReconciliationDownloadTaskCreatePlugin_1", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            // Both collections are passed to every buildReceiptTaskDynamicObjects call in this
            // submission; newTaskList collects the built task objects to save.
            Map<LocalDate, String> needUpdReceiptInfoMap = Maps.newHashMapWithExpectedSize(8);
            List<DynamicObject> newTaskList = new ArrayList<>(16);

            // A chosen account limits the submission to that single account and skips the
            // login/version account lists.
            if(StringUtils.isNotEmpty(accno)){
                DynamicObject acnt = ebcBankAcntRepository.getAcntByAccno(accno);
                if (acnt == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("此账号不存在。", "ReconciliationDownloadTaskCreatePlugin_2", "ebg-receipt-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                // Only an explicit "0" rejects the account; any other has_receipt value continues.
                if ("0".equals(acnt.get("has_receipt"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("此账号不是回单账号。", "ReconciliationDownloadTaskCreatePlugin_3", "ebg-receipt-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                // The version-scoped context must be in place while the per-login configuration is
                // read and tasks are built; the finally block destroys it even when building
                // throws.
                EBContext context = EBContext.builder().customID(customID).bankVersionID(bankVersion).build();
                EBContext.setContext(context);
                try {
                    String bankLoginId = acnt.getString("bank_login.number");
                    BankReconciliationProperties bankBusinessProperties = EBConfigBuilder
                            .getInstance().buildConfig(BankReconciliationProperties.class, bankLoginId);
                    // If the login's configuration does not report reconciliation support as the
                    // string "true", no task is built, and the submission ends without saving or
                    // any message.
                    if (Objects.equals(bankBusinessProperties.getIsSupportReconciliation(), "true")) {
                        reconciliationDownloadTaskService.buildReceiptTaskDynamicObjects(newTaskList, bankVersion, startDate, endDate, acnt, customID, needUpdReceiptInfoMap);
                    }
                } finally {
                    EBContext.destroy();
                }
            } else {
                DynamicObject[] dynamicObjects;
                // Without an account, the accounts come from the chosen login if there is one,
                // otherwise from the whole bank version; in both cases only receipt accounts are
                // requested.
                if(StringUtil.isNotNil(bankLogin)){
                    dynamicObjects = ebcBankAcntRepository.selectByBankLoginAndHasReceipt(bankLogin, true);
                }else{
                    dynamicObjects = ebcBankAcntRepository.selectByBankVersionAndHasReceipt(bankVersion, true);
                }
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    // The bank version number is formatted into the tip's %s placeholder.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("银行[%s]回单账号列表为空，请前往账号管理页面添加回单账号。", "ReconciliationDownloadTaskCreatePlugin_8", "ebg-receipt-formplugin", new Object[]{}),bankVersion));
                    args.setCancel(true);
                    return;
                }

                for (DynamicObject accObject : dynamicObjects) {
                    // A fresh context is built and destroyed for each account so that each
                    // configuration lookup runs under the version-scoped context.
                    EBContext context = EBContext.builder().customID(customID).bankVersionID(bankVersion).build();
                    EBContext.setContext(context);
                    try {
                        String bankLoginId = accObject.getString("bank_login.number");
                        BankReconciliationProperties bankBusinessProperties = EBConfigBuilder
                                .getInstance().buildConfig(BankReconciliationProperties.class, bankLoginId);
                        if (Objects.equals(bankBusinessProperties.getIsSupportReconciliation(), "true")) {
                            // For banks not connected by account number, each account's tasks are
                            // built into an empty list and saved at once. Otherwise they
                            // accumulate for the single save after the loop. With three accounts,
                            // that means three saves in the first case and one in the second.
                            if(!RequestContextUtils.isAccNoOfReconciliationByBank(bankVersion))
                                newTaskList = new ArrayList<>(16);
                            reconciliationDownloadTaskService.buildReceiptTaskDynamicObjects(newTaskList, bankVersion, startDate, endDate, accObject, customID, needUpdReceiptInfoMap);
                            // 如果银行不是按账号接入，每次生成后直接保存
                            if(!RequestContextUtils.isAccNoOfReconciliationByBank(bankVersion)){
                                if(!CollectionUtils.isEmpty(newTaskList)){
                                    // The entity type is taken from the first task, which is why
                                    // the save only runs on a non-empty list.
                                    SaveServiceHelper.save(newTaskList.get(0).getDataEntityType(), newTaskList.toArray());
                                    this.getPageCache().put("create_task_by_hand_success", "true");
                                    // Resetting after the save keeps these tasks from being saved
                                    // a second time by the final save below.
                                    newTaskList = new ArrayList<>(16);
                                }
                            }
                        }
                    } finally {
                        EBContext.destroy();
                    }
                }
            }
            // This final save covers the single-account path and banks connected by account
            // number; in per-account mode the list is already empty here.
            if(!CollectionUtils.isEmpty(newTaskList)){
                SaveServiceHelper.save(newTaskList.get(0).getDataEntityType(), newTaskList.toArray());
                this.getPageCache().put("create_task_by_hand_success", "true");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the form close without a prompt about unsaved
        // edits.
        e.setCheckDataChange(false);
        // The flag is set only after a successful save, so the parent receives "create_success"
        // only when at least one task was saved from this page.
        if("true".equals(this.getPageCache().get("create_task_by_hand_success"))){
            getView().returnDataToParent("create_success");
        }
    }
}

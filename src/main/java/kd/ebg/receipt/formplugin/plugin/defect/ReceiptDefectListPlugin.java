/*
 * Backs the list of defective receipt download tasks: it limits rows to status 6 or 11 with a
 * non-blank defect type, pre-fills the account, date, bank version and bank login filters from the
 * caller's custom parameters, and handles the "reset_task" operation. setFilter and
 * filterContainerInit share the page-cache flag "isInitFilter". setFilter sets it after adding the
 * incoming conditions once, and filterContainerInit applies the incoming defaults only while it is
 * empty. Reset checks every selected task, gathers one connection config per login/version pair,
 * tests those connections, then batch-updates the tasks and refreshes the list.
 */
package kd.ebg.receipt.formplugin.plugin.defect;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * 回单下载缺失任务列表界面实现类
 *
 */
public class ReceiptDefectListPlugin extends EbgCommonFilterContainerPlugin {


    /**
     * Used by filterContainerInit to resolve the incoming accNoId into account number, bank group
     * and bank login.
     */
    private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();

    /**
     * Fetched from the Spring context when the plugin is constructed; reset reads and batch-saves
     * tasks through it.
     */
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);

    /**
     * Resolves a task's bank login by custom id and login number during reset.
     */
    private BankLoginRepository bankLoginRepository = BankLoginRepository.getInstance();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String fromId = (String) listShowParameter.getCustomParam("fromId");
        // These two conditions are added on every call, whatever page opened the list.
        QFilter statusFilter = QFilter.of("status in ('6','11') ");
        // Rows whose defect_type equals a single blank are excluded.
        QFilter defectTypeFilter = QFilter.of("defect_type!=' '");
        e.getQFilters().add(statusFilter);
        e.getQFilters().add(defectTypeFilter);
        // Account and date conditions come only from the by-month defect statistics page.
        if (Objects.equals(fromId, "receipt_defect_sta_by_mon")) {
            String startTimeStr = (String) listShowParameter.getCustomParam("startTimeStr");
            String endTimeStr = (String) listShowParameter.getCustomParam("endTimeStr");
            Long accNoId = (Long) listShowParameter.getCustomParam("accNoId");
            String isInitFilter = getPageCache().get("isInitFilter");
            // Guarded by the page flag, so refreshes after the first one add only the two fixed
            // conditions.
            if (StringUtils.isEmpty(isInitFilter)) {
                if (accNoId != null) {
                    e.getQFilters().add(new QFilter("acc_no.id", "=", accNoId));
                }
                if (StringUtils.isNotEmpty(startTimeStr)) {
                    // Both date bounds are inclusive and parsed as yyyy-MM-dd; either may be
                    // absent on its own.
                    e.getQFilters().add(new QFilter("trans_date", ">=", DateUtil.string2Date(startTimeStr, "yyyy-MM-dd")));
                }
                if (StringUtils.isNotEmpty(endTimeStr)) {
                    e.getQFilters().add(new QFilter("trans_date", "<=", DateUtil.string2Date(endTimeStr, "yyyy-MM-dd")));
                }
                getPageCache().put("isInitFilter", "true");
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        boolean isInit = StringUtil.isNullOrEmpty(this.getView().getPageCache().get("isInitFilter"));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // With no custom params, or once the flag is set, the parent's default initialisation runs
        // unchanged.
        if (CollectionUtils.isEmpty(paramMap) || !isInit) {
            super.filterContainerInit(args);
            return;
        }
        Long accNoId = (Long) paramMap.get("accNoId");
        String bankVersionId = "";
        String bankLoginId = "";
        // The account number filter gets the account's number as its default text.
        FilterColumn textFilter = args.getFilterColumn("acc_no.number");
        if (accNoId != null) {
            DynamicObject dynamicObject = bankAcntRepository.findById(accNoId);
            if (dynamicObject != null) {
                textFilter.setDefaultValue(dynamicObject.getString("number"));
                bankVersionId = dynamicObject.getString("group.id");
                bankLoginId = dynamicObject.getString("bank_login.id");

                // Kept in the page cache so the chosen bank, login and account ids outlive this
                // event.
                this.getView().getPageCache().put("selectedBankId", bankVersionId);
                this.getView().getPageCache().put("selectedBankLoginId", bankLoginId);
                this.getView().getPageCache().put("selectedAcntId", accNoId.toString());
            }
        }

        // Each common filter column is cast to CommonFilterColumn to read its field name.
        Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (filterColumns.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) filterColumns.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            String startTimeStr = (String) paramMap.get("startTimeStr");
            String endTimeStr = (String) paramMap.get("endTimeStr");
            if (fieldName.equals("trans_date")) {
                // The date range default is set only when a start is given; a missing end leaves
                // null as the second value.
                if (paramMap.get("startTimeStr") != null) {
                    List<Object> defaultValues = new ArrayList(16);
                    defaultValues.add(startTimeStr);
                    defaultValues.add(endTimeStr);
                    commonFilterColumn.setDefaultValues(defaultValues);
                }
            }
            // This column takes the bank group id as its default, not a name.
            if (fieldName.equals("bank_version.name")) {
                if (StringUtils.isNotEmpty(bankVersionId)) {
                    commonFilterColumn.setDefaultValue(bankVersionId);
                }
            }
            if (fieldName.equals("bank_login.number")) {
                if (StringUtils.isNotEmpty(bankLoginId)) {
                    commonFilterColumn.setDefaultValue(bankLoginId);
                }
            }
        }
        // The parent runs last so it sees the defaults set above.
        super.filterContainerInit(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only reset_task is intercepted; other operations pass through after the parent's
        // handling.
        if (StringUtils.equals("reset_task", operateKey)) {
            //重置任务
            resetTask(args);
        }
    }

    /**
     * Validates the selected tasks, tests their connections and saves them back as new tasks; any
     * rejection cancels the operation through args.
     */
    public void resetTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // With nothing selected it returns without cancelling.
        if (listSelectedRowCollection == null || listSelectedRowCollection.size() <= 0) {
            return;
        }
        try {
            List<DynamicObject> updateList = new ArrayList(16);
            //帐号配置map
            Map<String, BankFtpProperties> bankLoginMap = Maps.newHashMapWithExpectedSize(16);
            //任务错误类型map
            Map<String, String> errorTypeMap = Maps.newHashMapWithExpectedSize(16);
            // Binds an EBContext for the current tenant before any repository or config call; the
            // finally block removes it.
            EBContext ebContext = EBContext.builder().customID(RequestContext.get().getTenantId()).build();
            EBContext.setContext(ebContext);
            // A return inside this lambda only skips the current row, so later rows are still
            // checked and may add more notifications; the cancel flag is read after the loop.
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);
                // Only FAILED or FINISH tasks can be reset; a missing task is rejected the same
                // way.
                if (dynamicObject == null || !(TaskStatusEnum.FAILED.getId() == dynamicObject.getInt("status")
                        || TaskStatusEnum.FINISH.getId() == dynamicObject.getInt("status"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有失败或完成的任务可以重置。",
                            "ReceiptDefectListPlugin_1", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }

                String customId = dynamicObject.getString("custom_id");
                String bankLoginId = dynamicObject.getString("bank_login.number");
                BankLoginKey key = new BankLoginKey();
                key.setCustomId(customId);
                key.setBankLoginId(bankLoginId);
                BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);
                // The login's enable flag is compared as the string "false".
                if (bankLogin == null || Objects.equals(bankLogin.getEnable(), "false")) {
                    this.getView().showTipNotification(ResManager.loadKDString("前置机已经被删除，无法重置回单任务。",
                            "ReceiptDefectListPlugin_0", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String bankVersion = bankLogin.getBankVersionId();
                EBContext.getContext().setBankVersionID(bankVersion);
                // The key joins login and version, e.g. login "zh" and version "0020" give
                // "zh;0020", so each pair builds its config once; testConnectByList splits it back
                // on ';'.
                String mapKey = bankLoginId + ";" + bankVersion;
                if (!bankLoginMap.containsKey(mapKey)) {
                    BankFtpProperties ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
                    bankLoginMap.put(mapKey, ftpProperties);
                }
                String defectType = dynamicObject.getString("defect_type");
                // Used as a set: one entry per distinct defect type among the selection.
                errorTypeMap.put(defectType, defectType);
                //设置任务属性
                dynamicObject.set("status", TaskStatusEnum.CREATE.getId());
                dynamicObject.set("redo", 0);
                dynamicObject.set("exp_msg", "");
                dynamicObject.set("complete_time", -1);
                updateList.add(dynamicObject);
            });
            // Any row rejected above stops the whole batch before anything is saved.
            if (args.isCancel()) {
                return;
            }
            // A selection with two or more defect types is refused.
            if (errorTypeMap.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("批量重置任务需要选择同一种缺失类型。",
                        "ReceiptDefectListPlugin_2", "ebg-receipt-formplugin"));
                args.setCancel(true);
                return;
            }
            // A failed connection throws, which the catch below turns into a notification and a
            // cancel, so no task is saved.
            testConnectByList(bankLoginMap);
            receiptDownloadTaskRepository.batchUpdate(updateList.toArray(new DynamicObject[updateList.size()]));
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            args.setCancel(true);
        } finally {
            EBContext.destroy();
        }
    }


    /**
     * Tests each distinct front proxy or SFTP endpoint found in the configs, throwing
     * ReceiptException on the first failure; it returns true only when every test passes.
     */
    public boolean testConnectByList(Map<String, BankFtpProperties> bankLoginMap) {
        ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
        //记录已经校验成功的
        Map<String, String> connectSuccessMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, BankFtpProperties> entry : bankLoginMap.entrySet()) {
            String maoKey = entry.getKey();
            //zh;0020
            String[] splits = maoKey.split(";");
            // Keys that do not split into exactly two parts are skipped without testing.
            if (splits.length != 2) {
                //有脏数据，继续
                continue;
            }
            String bankLogin = splits[0];
            String bankVersion = splits[1];
            // The context is overwritten for each entry, so after the loop it holds the last
            // entry's login and version.
            EBContext.getContext().setBankLoginID(bankLogin);
            EBContext.getContext().setBankVersionID(bankVersion);
            BankFtpProperties bankFtpProperties = entry.getValue();
            //客户前置的需要测试连接
            if (Objects.equals(bankFtpProperties.getReceiptAchieveWay(), "bank_login")) {
                String ip = bankFtpProperties.getFrontProxyIP();
                int port = bankFtpProperties.getFrontProxyPort();
                // The key is host and port joined as text, e.g. host "h" and port 8080 give
                // "h8080".
                String successKey = ip + port;
                if (!connectSuccessMap.containsKey(successKey)) {
                    try {
                        receiptDownloadConnectMonitorUtils.testFrontConnect(ip, port + "", null, false);
                    } catch (Exception e) {
                        //测试连接失败，不能重置任务
                        String error = String.format(ResManager.loadKDString("ip:%1$s 端口:%2$s 连接不通，请先检查连接服务后再重置任务。",
                                "ReceiptDefectListPlugin_5", "ebg-receipt-formplugin"), ip, port + "");
                        // The original exception is kept as the cause, and the message carries the
                        // host and port.
                        throw new ReceiptException(error, e);
                    }
                    connectSuccessMap.put(successKey, successKey);
                }
            }
            //远程SFTP服务的需要测试连接
            if (Objects.equals(bankFtpProperties.getReceiptAchieveWay(), "sftp")) {
                String ip = bankFtpProperties.getBankFtpIP();
                int port = bankFtpProperties.getBankFtpPort();
                String username = bankFtpProperties.getUserName();
                String cipher = bankFtpProperties.getPassword();
                String ftpCertPath = bankFtpProperties.getCertPath();
                // SFTP results are remembered per host, port and user, so a second user on the
                // same server is tested separately.
                String successKey = ip + port + username;
                if (!connectSuccessMap.containsKey(successKey)) {
                    try {
                        receiptDownloadConnectMonitorUtils.testSftpConnect(ip, port, username, cipher, ftpCertPath);
                    } catch (Exception e) {
                        String error = String.format(ResManager.loadKDString("远程SFTP服务%1$s:%2$s登录失败，请先检查连接服务后再重置任务。",
                                "ReceiptDefectListPlugin_6", "ebg-receipt-formplugin"), ip, port + "");
                        // As above, the first SFTP login failure ends the loop and the reset.
                        throw new ReceiptException(error, e);
                    }
                    connectSuccessMap.put(successKey, successKey);
                }
            }

        }
        // Reached only when no test threw; resetTask does not read the result.
        return true;
    }
}

/*
 * Lets a user view and customize, per bank version, a receipt match rule: an ordered, dash-joined
 * list of match fields, each with a receipt mapping and a detail mapping. Choosing a bank version
 * or a transaction type loads a rule record from receipt_bd_match_rule into a JSON MatchRule kept
 * in the page cache under EB + "instance". The tree entry grid is then rebuilt from
 * MatchRule.commonParams plus the receipt_bd_match_param records whose ref_id is the rule id.
 * Saving validates the grid, rebuilds the rule string from the rows, inserts or updates the rule
 * record and then inserts, updates or deletes its param records; reset deletes the bank's define
 * rule and reloads the common one. loadMatchRule must run before loadMatchParams, because the
 * latter reads the cache entry the former writes; rows 0 to 5 hold the common fields and are
 * locked unless the host is a development one.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.constant.MatchRuleTransTypeEnum;
import kd.ebg.receipt.formplugin.plugin.common.CommonFieldIndexEnum;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.util.JsonUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 匹配规则维护插件
 */
public class MatchRuleBillPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    // 页面缓存键前缀
    private static final String EB = "eb_matchRulePlugin_";
    /**
     * Form entity of the match rule records; the number column holds "define" for a bank-specific
     * rule and "common" for the shared one.
     */
    private static final String entity = "receipt_bd_match_rule";
    /**
     * Columns read whenever a rule record is loaded; loadTransType needs trans_type and
     * loadMatchRule needs id, name, match_rule and modifytime.
     */
    private static final String properties = "id,number,name,match_rule,bank_version,modifytime,trans_type";
    /**
     * Param records belong to a rule through ref_id, which stores the rule's id as a string.
     */
    private static final String match_param_entity = "receipt_bd_match_param";
    /**
     * Columns read for param records; number is the match field name and also the key used for
     * lookups and deletions.
     */
    private static final String match_param_properties = "number,name,detail_param,receipt_param,ref_id";
    /**
     * Fetched from the Spring context when the plugin instance is built; only beforeF7Select uses
     * it, to get the ids of implemented bank versions.
     */
    private CommonService commonService = SpringContextUtil.getBean(CommonService.class);
    // 默认设置锁定，不可编辑
    private static final boolean isLock = true;
    private static final boolean isOnlyDefine = true;

    /**
     * 注册事件监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The platform listeners must be registered first, then this plugin adds itself as
        // row-click listener on the tree grid and F7 listener on the bank version field.
        super.registerListener(e);
        // 匹配树表
        EntryGrid treeEntryGrid = this.getControl("match_tree_entity");
        treeEntryGrid.addRowClickListener(this);
        //银行版本
        BasedataEdit bankVersionFieldEdit = getView().getControl("bank_list");
        // The bank_list control is looked up on the view and may be absent, in which case no F7
        // filtering is attached.
        if (bankVersionFieldEdit != null) {
            bankVersionFieldEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 新建数据后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates; nothing is loaded until a bank version is picked, which happens in
        // propertyChanged.
        super.afterCreateNewData(e);
    }


    /**
     * 页面表格行点击时触发(树表)
     * getRow()表示点击的行索引，从0开始
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The row index is zero-based, so the test row > 6 applies from the eighth row onward.
        int row = evt.getRow();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("match_tree_entity", row);
        //判断是否为通用字段
        boolean isCommonParam = MatchRule.commonParams.contains(dynamicObject.getString("define_param"));
        // When such a row lies beyond the first rows and locking applies (see isNeedLock), the
        // click is re-issued on the grid for that row.
        if (isCommonParam && row > 6 && isNeedLock()) {
            EntryGrid treeEntryGrid = this.getControl("match_tree_entity");
            treeEntryGrid.entryRowClick(row);
        }
    }

    /**
     * 页面关闭前触发，不检查数据变更
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 设置为数据无改变
        e.setCheckDataChange(false);
        // Turning off the event check and marking the model unchanged together keep closing the
        // form from prompting about unsaved edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 数据绑定前触发，控制控件是否可见
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        //隐藏保存按钮
        this.getView().setVisible(false, "bar_save", "update", "tb_new", "tb_del", "trans_type");
    }


    /**
     * 字段属性变更时事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field: template_combo only reveals save buttons, while
        // bank_list and trans_type reload the rule, the grid and the locks.
        super.propertyChanged(e);//系统默认
        String fieldKey = e.getProperty().getName();//获取字段名称
        // "define" makes loadMatchRule look first for the selected bank's own rule rather than the
        // shared common one.
        String type = "define";
        if (StringUtil.equals(fieldKey, "template_combo")) { // 逻辑为模板切换
            // A template switch only makes the save and update buttons visible once a bank version
            // is selected; nothing is reloaded.
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u7248\u672c\u3002", "MatchRuleBillPlugin_0",
                        "ebg-receipt-formplugin", new Object[0]));
            } else {
                this.getView().setVisible(true, "bar_save", "update");
            }

        } else if (StringUtil.equals(fieldKey, "bank_list")) {  // 逻辑为银行版本切换,加载匹配规则
            // The order below matters: loadMatchRule fills the cache, loadMatchParams rebuilds
            // rows from it, lockGridData can only lock rows that already exist, and loadTransType
            // rebuilds the type list and resets trans_type to COMMON.
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u7248\u672c\u3002", "MatchRuleBillPlugin_0", "ebg-receipt-formplugin", new Object[]{}));
            } else {
                this.getView().setVisible(true, "bar_save", "update", "tb_new", "tb_del");
                //加载匹配规则
                String bankVersion = dynamicObject.getString("number");
                // The current trans_type may still be empty at this point; loadMatchRule then
                // falls back to the COMMON type.
                String transType = (String) this.getView().getModel().getValue("trans_type");
                loadMatchRule(bankVersion, type, transType);
                //加载匹配参数
                loadMatchParams();
                //控制表格是否可编辑
                lockGridData();
                //加载交易类型信息
                loadTransType(bankVersion);
            }
        } else if (StringUtil.equals(fieldKey, "trans_type")) {
            // Same reload as for a bank change, but for the chosen transaction type and without
            // rebuilding the type list.
            String transType = (String) this.getView().getModel().getValue("trans_type");
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u7248\u672c\u3002", "MatchRuleBillPlugin_0", "ebg-receipt-formplugin", new Object[]{}));
            } else {
                this.getView().setVisible(true, "bar_save", "update", "tb_new", "tb_del");
                //加载匹配规则
                String bankVersion = dynamicObject.getString("number");
                loadMatchRule(bankVersion, type, transType);
                //加载匹配参数
                loadMatchParams();
                //控制表格是否可编辑
                lockGridData();
                //非通用交易类型不允许进行定制化
                if (!Objects.equals(transType, MatchRuleTransTypeEnum.COMMON.getId())) {
                    //隐藏保存按钮
                    this.getView().setVisible(false, "bar_save", "update", "tb_new", "tb_del");
                    //锁定全部表格
                    EntryGrid treeEntryGrid = this.getControl("match_tree_entity");
                    // Builds the index list 0..rowCount-1, e.g. 8 rows give {0,1,2,3,4,5,6,7}, so
                    // the whole grid becomes read-only.
                    int rowCount = treeEntryGrid.getModel().getEntryRowCount(treeEntryGrid.getEntryKey());
                    if (rowCount > 0) {
                        int[] rows = new int[rowCount];
                        for (int i = 0; i < rowCount; i++) {
                            rows[i] = i;
                        }
                        treeEntryGrid.setRowLock(true, rows);
                    }
                } else {
                    // Switching back to COMMON restores the buttons, while lockGridData above has
                    // locked only the common rows.
                    this.getView().setVisible(true, "bar_save", "update", "tb_new", "tb_del");
                }
            }
        }
    }

    /**
     * 银行版本列表过滤，仅显示已实现且启用的银行版本
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the bank_list F7 is filtered: numbers must be among the implemented bank version
        // ids and records must have enable "1" and status "C".
        String fieldKey = e.getProperty().getName();
        if ("bank_list".equals(fieldKey)) {
            List<String> bankVersionIDList = commonService.getImplBankVersionIdList();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number", "in", bankVersionIDList));
            qFilters.add(QFilter.of("enable=? and status=?", "1", "C"));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setShowApproved(false);
            // The filters are set on the list filter parameter of the list shown for this F7
            // selection.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 表单操作处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles four operate keys: savematchrule, remove, deleteentry and updatereceiptno;
        // setting cancel stops the platform from going on with the operation.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 保存模板
        if (StringUtil.equals(formOperate.getOperateKey(), "savematchrule")) {
            // Every save needs a bank version, since the rule record is keyed by it.
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u7248\u672c\u3002", "MatchRuleBillPlugin_0", "ebg-receipt-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            // 检查树表数据
            String alertMsg = this.checkTreeGrid(args);
            // checkTreeGrid returns the problems of the first failing row, already joined into one
            // text, which is placed into the formatted error.
            if (!StringUtils.isEmpty(alertMsg)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c%s\u3002", "MatchRuleBillPlugin_22", "ebg-receipt-formplugin", new Object[]{}), alertMsg));
                args.setCancel(true);
                return;
            }
            // Second pass over custom rows only (index 6 onward); it shows its own error and
            // returns true on the first problem found.
            if (this.isConstainCommonFiled()) {
                args.setCancel(true);
                return;
            }
            // 更新匹配规则
            this.updateMatchRule();
            // 保存匹配规则
            String jsonStr = this.getPageCache().get(EB + "instance");
            // With no cached instance, nothing is saved and no message appears.
            if (StringUtil.isNotNil(jsonStr)) {
                MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
                // 更新保存匹配规则及匹配参数
                this.saveMatchRule(matchRule, args);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "MatchRuleBillPlugin_2",
                        "ebg-receipt-formplugin", new Object[]{}));
            }
        } else if (StringUtil.equals(formOperate.getOperateKey(), "remove")) {
            // 重置模板
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            // Reset needs a selected bank and acts only if that bank has a define rule of the
            // COMMON type; otherwise nothing changes and no message is shown.
            if (dynamicObject != null) {
                String bankVersion = dynamicObject.getString("number");
                if (this.isDefinedMatchRule(bankVersion)) {
                    this.removeMatchRule(bankVersion);
                    // "common" makes loadMatchRule search by number and type without a bank
                    // filter, loading the shared rule into the form.
                    String type = "common";
                    this.loadMatchRule(bankVersion, type, MatchRuleTransTypeEnum.COMMON.getId());
                    this.loadMatchParams();
                    //控制表格是否可编辑
                    lockGridData();
                    //加载交易类型信息
                    loadTransType(bankVersion);
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7f6e\u6210\u529f\u3002", "MatchRuleBillPlugin_3",
                            "ebg-receipt-formplugin", new Object[]{}));
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7f6e\u5df2\u5b8c\u6210\u3002", "MatchRuleBillPlugin_4",
                        "ebg-receipt-formplugin", new Object[]{}));
            }
        } else if (StringUtil.equals(formOperate.getOperateKey(), "deleteentry")) {
            // Checks the row that is current when the delete operation starts; common-field rows
            // cannot be removed.
            IEntryOperate entryOperate = this.getModel();
            int row = entryOperate.getEntryCurrentRowIndex("match_tree_entity");
            DynamicObject dynamicObject = entryOperate.getEntryRowEntity("match_tree_entity", row);
            String name = dynamicObject.getString("define_param");
            if (MatchRule.commonParams.contains(name)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5220\u9664\u5931\u8d25\uff0c\u5339\u914d\u5b57\u6bb5%s\u4e3a\u901a\u7528\u6a21\u677f\u5b57\u6bb5\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                        "MatchRuleBillPlugin_5",
                        "ebg-receipt-formplugin", new Object[]{}),
                        name));
                // Cancelling keeps the common row in place; the rule string below is rebuilt
                // either way.
                args.setCancel(true);
            }
            // Rebuilds receipt_rule and the cached rule string from the rows present while this
            // handler runs.
            this.updateMatchRule();
        } else if (StringUtil.equals(formOperate.getOperateKey(), "updatereceiptno")) {
            // Refreshes receipt numbers for the selected bank version through
            // ReceiptCommonAipUtil, with a bank and tenant context in place for the call.
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject != null) {
                try {
                    String bankVersion = dynamicObject.getString("number");
                    EBContext ebContext = EBContext.builder()
                            .bankVersionID(bankVersion)
                            .customID(RequestContext.get().getTenantId())
                            .build();
                    // The context is held for the duration of againInstallReceiptNo, which runs
                    // under it.
                    EBContext.setContext(ebContext);
                    ReceiptCommonAipUtil receiptCommonAipUtil = new ReceiptCommonAipUtil();
                    receiptCommonAipUtil.againInstallReceiptNo(bankVersion);
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u66f4\u65b0\u6210\u529f\u3002", "MatchRuleBillPlugin_6",
                            "ebg-receipt-formplugin", new Object[]{}));
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u66f4\u65b0\u5931\u8d25\u539f\u56e0\uff1a%s\u3002",
                            "MatchRuleBillPlugin_23",
                            "ebg-receipt-formplugin", new Object[]{}),
                            e.getMessage()));
                    args.setCancel(true);
                } finally {
                    // Clearing the context in finally removes it whether the update succeeds or
                    // throws.
                    EBContext.destroy();
                }
            } else {
                // Without a bank version nothing runs and the operation is cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u7248\u672c\u3002",
                        "MatchRuleBillPlugin_0",
                        "ebg-receipt-formplugin",
                        new Object[]{}));
                args.setCancel(true);
            }
        }
    }

    private void saveMatchRule(MatchRule rule, BeforeDoOperationEventArgs args) {
        // A rule with no id (nothing in the database, see loadMatchRule) or whose number is
        // "common" gets a new bank-specific record rather than changing the shared one.
        if (StringUtils.isEmpty(rule.getId()) || "common".equals(rule.getNumber())) {
            // 新建定制模板（重置后加载的是通用模板，保存时同样新建本银行的定制模板）
            rule.setType("define");
            // New records always get number "define", the COMMON transaction type and status "A".
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
            dynamicObject.set("number", "define");
            dynamicObject.set("name", rule.getName());
            dynamicObject.set("bank_version", rule.getBankVersion());
            dynamicObject.set("match_rule", rule.getRule());
            dynamicObject.set("trans_type", MatchRuleTransTypeEnum.COMMON.getId());
            dynamicObject.set("status", "A");
            Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            DynamicObject savedRule = (DynamicObject) savedObjects[0];
            // The stored id is written back into the rule so that the param records saved next can
            // point at it through ref_id.
            rule.setId(savedRule.getString("id"));
        } else { // 编辑状态保存
            // Existing rule: reloaded by id and given the current name and rule string, keeping
            // its number and bank.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rule.getId(), entity);
            String type = "define";
            if (StringUtils.equals(dynamicObject.getString("number"), "define") && type.equals("common")) {
                //如果从定制化切换为了通用模板，则删除定制化匹配规则并改为通用模板
                DynamicObject bankDynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
                if (bankDynamicObject != null) {
                    String bankVersion = bankDynamicObject.getString("number");
                    this.removeMatchRule(bankVersion);
                }
                dynamicObject.set("number", type);
            }
            // trans_type is reset to COMMON on every update, matching the only type that editing
            // allows.
            dynamicObject.set("name", rule.getName());
            dynamicObject.set("match_rule", rule.getRule());
            dynamicObject.set("trans_type", MatchRuleTransTypeEnum.COMMON.getId());
            // update writes the changed fields of the loaded record.
            SaveServiceHelper.update(dynamicObject);
        }
        // 更新缓存实例
        String jsonStr = JsonUtil.toJson(rule);
        // Caching the rule with its id makes a second save in the same page update this record
        // instead of inserting another.
        this.getPageCache().put(EB + "instance", jsonStr);
        // 获取页面匹配参数配置信息
        rule = this.getMatchParams(rule);
        // 保存匹配参数配置信息
        this.saveMatchParams(rule, args);
    }

    private MatchRule getMatchParams(MatchRule rule) {
        // Copies every grid row with a non-empty match field into the rule, adding its receipt and
        // detail mappings only when those are non-empty.
        IEntryOperate entryOperate = getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity("match_tree_entity");
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) iterator.next();
            String defineParam = dynamicObject.getString("define_param");
            // 校验通用字段的情况
            if (MatchRule.commonParams.contains(defineParam) || !this.isLock) {
            }
            // Rows with an empty match field are skipped entirely, so their mappings are not
            // collected.
            if (StringUtil.isNotNil(defineParam)) {
                rule.addDefineParam(defineParam);
                String receiptParam = dynamicObject.getString("receipt_param");
                if (StringUtil.isNotNil(receiptParam)) {
                    rule.addReceiptParam(defineParam, receiptParam);
                }

                String detailParam = dynamicObject.getString("detail_param");
                if (StringUtil.isNotNil(detailParam)) {
                    rule.addDetailParam(defineParam, detailParam);
                }
            }
        }

        // The same instance is returned after being filled; the caller continues with it.
        return rule;
    }

    /**
     * 保存匹配参数信息
     *
     * @param rule
     */
    private void saveMatchParams(MatchRule rule, BeforeDoOperationEventArgs args) {
        // 匹配规则ID
        String refId = rule.getId();
        // The rule string decides which fields stay, e.g. "accNo-oppAccNo-custom" gives [accNo,
        // oppAccNo, custom]; a field not in this list is deleted instead of saved.
        List<String> paramList = Arrays.asList(rule.getRule().split("-"));

        // New records and changed records are gathered into two lists, saved and updated in two
        // batch calls after the loop.
        List<DynamicObject> dynamicObjectList = new ArrayList(1);
        List<DynamicObject> updateObjectList = new ArrayList(1);
        // 更新参数
        Iterator defineIterator = rule.getDefineParams().iterator();
        while (defineIterator.hasNext()) {
            String defineParam = (String) defineIterator.next();
            // Both mappings are looked up by the match field name collected by getMatchParams.
            String receiptParam = rule.getReceiptMapping().get(defineParam);
            String detailParam = rule.getDetailMapping().get(defineParam);
            // More than 30 characters cancels the save; returning skips the batch writes below,
            // while deletions made for earlier fields in this loop have already run.
            if (receiptParam.length() > 30) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u56de\u5355\u6620\u5c04\u5b57\u6bb5%s\u957f\u5ea6\u8d85\u9650\u3002", "MatchRuleBillPlugin_8",
                                "ebg-receipt-formplugin", new Object[]{}),
                        defineParam));
                args.setCancel(true);
                return;
            }
            if (detailParam.length() > 30) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u660e\u7ec6\u6620\u5c04\u5b57\u6bb5%s\u957f\u5ea6\u8d85\u9650\u3002", "MatchRuleBillPlugin_9",
                                "ebg-receipt-formplugin", new Object[]{}),
                        defineParam));
                args.setCancel(true);
                return;
            }

            // One param record per match field and rule, found by number and ref_id; a missing one
            // is created with name equal to number and status "A".
            QFilter filter = QFilter.of("number = ? and ref_id = ?", defineParam, refId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(match_param_entity, match_param_properties, filter.toArray());
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(match_param_entity);
                dynamicObject.set("number", defineParam);
                dynamicObject.set("name", defineParam);
                dynamicObject.set("ref_id", refId);
                dynamicObject.set("status", "A");
            }
            // Mappings are overwritten on both new and existing records from the current grid
            // values.
            dynamicObject.set("detail_param", rule.getDetailMapping().get(defineParam));
            dynamicObject.set("receipt_param", rule.getReceiptMapping().get(defineParam));
            // An id of "0" is treated as a record not yet stored and goes to the insert batch; any
            // other id goes to the update batch.
            if (paramList.contains(defineParam)) {
                if (StringUtils.equals(dynamicObject.getString("id"), "0")) {
                    dynamicObjectList.add(dynamicObject);
                } else {
                    updateObjectList.add(dynamicObject);
                }
            } else {
                // 匹配字段不在参数内
                DeleteServiceHelper.delete(match_param_entity, filter.toArray());
            }
        }
        // Empty batches are skipped, so a rule with only deleted fields makes no save or update
        // call.
        if (dynamicObjectList.size() > 0) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
        if (updateObjectList.size() > 0) {
            SaveServiceHelper.update(updateObjectList.toArray(new DynamicObject[0]));
        }

        // 清理参数表无用数据
        QFilter filter = QFilter.of("ref_id = ?", refId);
        // 清理无参数模板
        if (rule.getDefineParams().isEmpty()) {
            // A rule with no match fields loses all of its param records.
            DeleteServiceHelper.delete(match_param_entity, filter.toArray());
        }

        // 对比匹配字段信息，对比不一致，删除多余字段信息
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray());
        // Final sweep: any stored param of this rule whose number is no longer in the rule string
        // is deleted, e.g. a stored "oldField" when the rule is "accNo-oppAccNo".
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String param = dynamicObject.getString("number");
                if (!paramList.contains(param)) {
                    filter = QFilter.of("number = ? and ref_id = ?", param, refId);
                    DeleteServiceHelper.delete(match_param_entity, filter.toArray());
                }
            }
        }
    }

    /**
     * 是否定制了银行版本匹配规则
     *
     * @param bankVersion
     * @return
     */
    private boolean isDefinedMatchRule(String bankVersion) {
        // True when the bank has its own "define" rule for the COMMON type; reset uses this to
        // decide whether there is anything to remove.
        QFilter filter = QFilter.of("bank_version=? and number=? and trans_type=? ",
                bankVersion, "define", MatchRuleTransTypeEnum.COMMON.getId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity,
                properties, filter.toArray());
        return dynamicObject != null;
    }

    /**
     * 加载交易类型信息
     */
    public void loadTransType(String bankVersion) {
        // Rebuilds the transaction type combo from the rule records stored for this bank version.
        getView().setVisible(true, "trans_type");
        List<ComboItem> comboList = new ArrayList<>(1);
        QFilter filter = QFilter.of("bank_version=?", bankVersion);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity,
                properties, filter.toArray());
        // Only with more than one record is the list built from the data; one record or none
        // offers only COMMON.
        if (dynamicObjects != null && dynamicObjects.length > 1) {
            Set<String> transTypes = Sets.newHashSetWithExpectedSize(1);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String transType = dynamicObject.getString("trans_type");
                transTypes.add(transType);
            }
            //只加载数据库的交易类型
            for (MatchRuleTransTypeEnum e : MatchRuleTransTypeEnum.values()) {
                if (transTypes.contains(e.getId())) {
                    comboList.add(new ComboItem(new LocaleString(e.getCnName()), e.getId()));
                }
            }
        } else {
            //仅加载通用交易类型
            comboList.add(new ComboItem(new LocaleString(MatchRuleTransTypeEnum.COMMON.getCnName()), MatchRuleTransTypeEnum.COMMON.getId()));
        }

        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("trans_type");
        comboEdit.setComboItems(comboList);
        // After the items are replaced the value is forced back to COMMON, so every bank load
        // starts on the editable type.
        comboEdit.setMustInput(true);
        //默认加载通用交易类型
        this.getModel().setValue("trans_type", MatchRuleTransTypeEnum.COMMON.getId());
    }

    /**
     * 加载匹配规则
     *
     * @param bankVersion
     * @param type
     */
    private void loadMatchRule(String bankVersion, String type, String transType) {
        // Lookup order: bank + type + transType, or number + transType for the "common" type; then
        // any "define" rule of the bank whatever its type; else a built-in default.
        MatchRule matchRule = new MatchRule();
        matchRule.setBankVersion(bankVersion);
        matchRule.setType(type);

        // An empty transType becomes COMMON, so the filters below never use an empty type.
        if (EBGStringUtils.isEmpty(transType)) {
            transType = MatchRuleTransTypeEnum.COMMON.getId();
        }
        QFilter filter = QFilter.of("bank_version=? and number=? and trans_type=?", bankVersion, type, transType);
        if ("common".equals(type)) {
            // The shared rule is found by number and type alone, independent of the bank version.
            filter = QFilter.of("number=? and trans_type=?", type, transType);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity,
                properties, filter.toArray());

        if (dynamicObject == null) {
            // 按银行版本查找定制化模板
            filter = QFilter.of("bank_version=? and number=?", bankVersion, "define");
            dynamicObject = BusinessDataServiceHelper.loadSingle(entity,
                    properties, filter.toArray());
        }
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            String rule = dynamicObject.getString("match_rule");
            String name = dynamicObject.getString("name");
            if (EBGStringUtils.isEmpty(transType)) {
                this.getView().getModel().setValue("trans_type", MatchRuleTransTypeEnum.COMMON.getId());
            } else {
                this.getView().getModel().setValue("trans_type", transType);
            }
            // receipt_rule is shown read-only; its text comes only from the grid rows through
            // updateMatchRule.
            this.getView().getModel().setValue("receipt_rule", rule);
            TextEdit textEdit = (TextEdit) this.getControl("receipt_rule");
            textEdit.setEnable("", false, 0);

            matchRule.setId(id);
            matchRule.setRule(rule);
            matchRule.setName(name);
            // The stored modify time is shown as edit_time; the default case below shows the
            // current time instead.
            Date date = dynamicObject.getDate("modifytime");
            this.getView().getModel().setValue("edit_time", date);
        } else {
            // 数据库中无数据情况
            String rule = "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo";
            this.getView().getModel().setValue("receipt_rule", rule);
            TextEdit textEdit = (TextEdit) this.getControl("receipt_rule");
            this.getView().getModel().setValue("trans_type", MatchRuleTransTypeEnum.COMMON.getId());
            textEdit.setEnable("", false, 0);
            matchRule.setRule(rule);
            this.getView().getModel().setValue("edit_time", new Date());
        }
        // This cached instance is what loadMatchParams, updateMatchRule and the save path read
        // back.
        String jsonStr = JsonUtil.toJson(matchRule);
        // 缓存当前信息到plugin
        this.getPageCache().put(EB + "instance", jsonStr);
    }

    /**
     * 加载匹配参数
     */
    public void loadMatchParams() {
        // 获取缓存的信息
        String jsonStr = this.getPageCache().get(EB + "instance");
        // 更新树表数据
        if (StringUtil.isNotNil(jsonStr)) {
            //先删除所有树表数据
            IEntryOperate entryOperate = this.getModel();
            // All rows are deleted first so that repeated loads rebuild the grid instead of adding
            // to it.
            entryOperate.deleteEntryData("match_tree_entity");
            MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
            String id = matchRule.getId();
            // 加载数据匹配参数缓存
            QFilter filter = QFilter.of("ref_id = ?", id);
            // Params come back ordered by id, so custom rows appear in the order they were first
            // stored.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity,
                    match_param_properties, filter.toArray(), "id asc");
            // One row is added for each common param, with all three columns set to the param name
            // as its default mapping.
            for (String param : MatchRule.commonParams) {
                int row = entryOperate.createNewEntryRow("match_tree_entity");
                this.getModel().setValue("define_param", param, row);
                this.getModel().setValue("receipt_param", param, row);
                this.getModel().setValue("detail_param", param, row);
            }

            //匹配规则不为空时加载已保存的匹配参数
            if (StringUtils.isNotEmpty(matchRule.getRule())) {

                // Only stored params that appear in the rule string are shown; stored records
                // outside it are ignored here.
                List<String> paramList = Arrays.asList(matchRule.getRule().split("-"));

                //循环匹配字段
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        if (paramList.contains(dynamicObject.getString("number"))) {
                            String number = dynamicObject.getString("number");
                            // A field that CommonFieldIndexEnum maps to an index overwrites the
                            // row at that index with its stored mappings; any other field is
                            // appended as a new row.
                            CommonFieldIndexEnum commonFieldIndexEnum = CommonFieldIndexEnum.getCompareEnumByName(number);
                            int row = 0;
                            if (commonFieldIndexEnum != null) {
                                //加载行索引
                                row = commonFieldIndexEnum.getIndex();
                            } else {
                                row = entryOperate.createNewEntryRow("match_tree_entity");
                            }
                            this.getModel().setValue("define_param", dynamicObject.getString("number"), row);
                            this.getModel().setValue("receipt_param", dynamicObject.getString("receipt_param"), row);
                            this.getModel().setValue("detail_param", dynamicObject.getString("detail_param"), row);
                        }
                    }
                }
            }

        }
    }

    /**
     * 默认锁定参数表格
     */
    private void lockGridData() {
        // 锁定前6行通用字段
        EntryGrid treeEntryGrid = this.getControl("match_tree_entity");
        // Locks rows 0 to 5, which the code treats as the common-field rows; with locking off
        // every row stays editable.
        if (this.isLock && this.isNeedLock()) {
            treeEntryGrid.setRowLock(true, new int[]{0, 1, 2, 3, 4, 5});
        }
    }

    // 测试环境不锁定，其他环境锁定
    public boolean isNeedLock() {
        // With isLock true this yields false on a development host (no locking) and true on any
        // other host.
        if (MatchRuleBillPlugin.isTestEnv()) {
            return !this.isLock;
        } else {
            return true;
        }
    }

    public static boolean isTestEnv() {
        String clientUrl = UrlService.getDomainContextUrl();
        if (clientUrl.contains("feature.devhost.example")) {
            return true;
        } else if (clientUrl.contains("localhost")) {
            return true;
        } else if (clientUrl.contains("127.0.0.1")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否包含了通用字段
     *
     * @return
     */
    private boolean isConstainCommonFiled() {
        // Checks custom rows, starting at index 6, one by one and stops at the first problem,
        // showing one error and returning true.
        EntryGrid treeEntryGrid = this.getControl("match_tree_entity");
        int rowCount = treeEntryGrid.getModel().getEntryRowCount(treeEntryGrid.getEntryKey());
        //从第7行开始校验自定义字段
        for (int row = 6; row < rowCount; row++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("match_tree_entity", row);
            String defineParam = dynamicObject.getString("define_param");
            String receiptParam = dynamicObject.getString("receipt_param");
            String detailParam = dynamicObject.getString("detail_param");
            if (StringUtils.isEmpty(defineParam)) {
                // row + 1 turns the zero-based index into the row number a user sees, e.g. index 6
                // is shown as row 7.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u5f53\u524d\u884c\u53f7\u4e3a%s\uff0c\u5339\u914d\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_24", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            } else if (StringUtils.isEmpty(receiptParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u5f53\u524d\u884c\u53f7\u4e3a%s\uff0c\u56de\u5355\u5339\u914d\u6620\u5c04\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_25", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            } else if (StringUtils.isEmpty(detailParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u5f53\u524d\u884c\u53f7\u4e3a%s\uff0c\u660e\u7ec6\u5339\u914d\u6620\u5c04\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_26", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            } else if (this.isRepeatDefine(defineParam, row)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u5339\u914d\u5b57\u6bb5%s\u91cd\u590d\u3002", "MatchRuleBillPlugin_13", "ebg-receipt-formplugin", new Object[0]), defineParam));
                return true;
            } else if (this.isLock && this.isDefaultParam(defineParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff0c\u5f53\u524d\u884c\u53f7\u4e3a%1$s\uff0c\u5339\u914d\u5b57\u6bb5%2$s\u4e3a\u901a\u7528\u6a21\u677f\u5b57\u6bb5\uff0c\u4e0d\u5141\u8bb8\u66f4\u65b0\u3002", "MatchRuleBillPlugin_27", "ebg-receipt-formplugin", new Object[0]), row + 1, defineParam));
                return true;
            }
        }

        // False means every custom row passed, or there are no more than six rows.
        return false;
    }

    /**
     * 更新匹配规则
     */
    private void updateMatchRule() {
        // Keeps the rule text read-only; it is rebuilt below from the rows instead of typed.
        TextEdit textEdit = (TextEdit) this.getControl("receipt_rule");
        textEdit.setEnable("", false, 0);

        int rowCount = this.getModel().getEntryRowCount("match_tree_entity");
        StringBuilder sb = new StringBuilder();

        // Joins the match field of every row with "-" in grid order, e.g. rows accNo, oppAccNo,
        // custom give "accNo-oppAccNo-custom".
        for (int i = 0; i < rowCount; ++i) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("match_tree_entity", i);
            String param = dynamicObject.getString("define_param");

            // StringBuilder writes a null field as the text "null"; on save, checkTreeGrid runs
            // first and cancels when a match field is empty.
            sb.append(param);
            if (i < rowCount - 1) {
                sb.append("-");
            }
        }

        String rule = sb.toString();
        this.getModel().setValue("receipt_rule", rule);

        // 更新缓存实例
        String jsonStr = this.getPageCache().get(EB + "instance");
        MatchRule matchRule;
        if (StringUtil.isNotNil(jsonStr)) {
            // Reusing the cached instance keeps its id, name and bank version; only the rule
            // string is replaced.
            matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
        } else {
            matchRule = new MatchRule();
        }
        matchRule.setRule(rule);
        this.getPageCache().put(EB + "instance", JsonUtil.toJson(matchRule));
    }

    /**
     * 移除匹配定制规则
     *
     * @param bankVersion
     * @return
     */
    private boolean removeMatchRule(String bankVersion) {
        // Removes the bank's "define" rule of the COMMON type together with all param records
        // whose ref_id is its id.
        QFilter filter = QFilter.of("bank_version=? and number=? and trans_type=? ",
                bankVersion, "define", MatchRuleTransTypeEnum.COMMON.getId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity,
                properties, filter.toArray());
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            // The delete reuses the lookup filter, so it removes every record that filter matches,
            // while the params cleared are those of the loaded one.
            DeleteServiceHelper.delete(entity, filter.toArray());
            // 清理参数表无用数据
            filter = QFilter.of("ref_id = ?", id);
            DeleteServiceHelper.delete(match_param_entity, filter.toArray());
        }
        // Returns true whether or not a record was found.
        return true;
    }

    /**
     * 检查树表数据
     * 非空验证
     * 长度控制
     *
     * @param args
     * @return
     */
    private String checkTreeGrid(BeforeDoOperationEventArgs args) {
        // Scans rows from the top; sb stays empty until a row fails, so the first failing row gets
        // all of its problems listed, then the row label and its 1-based number, and the scan
        // stops.
        String msg = "";
        int rowCount = this.getModel().getEntryRowCount("match_tree_entity");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("match_tree_entity", i);
            String param_define = dynamicObject.getString("define_param");
            String param_receipt = dynamicObject.getString("receipt_param");
            String param_detail = dynamicObject.getString("detail_param");
            String newLine = "\r\n";

            if (StringUtils.isEmpty(param_define)) {
                sb.append(ResManager.loadKDString("\u5339\u914d\u5b57\u6bb5\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_15", "ebg-receipt-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(param_receipt)) {
                sb.append(ResManager.loadKDString("\u56de\u5355\u6620\u5c04\u5b57\u6bb5\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_16", "ebg-receipt-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(param_detail)) {
                sb.append(ResManager.loadKDString("\u660e\u7ec6\u6620\u5c04\u5b57\u6bb5\u4e3a\u7a7a\u3002", "MatchRuleBillPlugin_17", "ebg-receipt-formplugin", new Object[0]));
            }

            // The null guard is needed because isEmpty accepts null but length() would not; the
            // limit of 30 matches the one in saveMatchParams.
            if (param_define != null && param_define.length() > 30) {
                sb.append(ResManager.loadKDString("\u5339\u914d\u5b57\u6bb5\u957f\u5ea6\u8d85\u9650\u3002", "MatchRuleBillPlugin_18", "ebg-receipt-formplugin", new Object[0]));
            }

            if (param_receipt != null && param_receipt.length() > 30) {
                sb.append(ResManager.loadKDString("\u56de\u5355\u6620\u5c04\u5b57\u6bb5\u957f\u5ea6\u8d85\u9650\u5ea6\u3002", "MatchRuleBillPlugin_19", "ebg-receipt-formplugin", new Object[0]));
            }
            if (param_detail != null && param_detail.length() > 30) {
                sb.append(ResManager.loadKDString("\u660e\u7ec6\u6620\u5c04\u5b57\u6bb5\u957f\u5ea6\u8d85\u9650\u3002", "MatchRuleBillPlugin_20", "ebg-receipt-formplugin", new Object[0]));
            }
            // For example, index 2 with only an empty receipt mapping yields the receipt message
            // followed by the row label and 3.
            if (!StringUtils.isEmpty(sb.toString())) {
                sb.append(ResManager.loadKDString("\u884c\u53f7\uff1a", "MatchRuleBillPlugin_21", "ebg-receipt-formplugin", new Object[0])).append(i + 1).append(newLine);
                msg = sb.toString();
                break;
            }
        }

        // An empty result means every row passed; the caller treats any non-empty text as a
        // failure.
        return msg;
    }

    private Boolean isRepeatDefine(String param, int row) {
        // Counts the other rows holding the same match field; the row being checked is skipped by
        // its index.
        int repeatCount = 0;
        int rowCount = this.getModel().getEntryRowCount("match_tree_entity");

        for (int i = 0; i < rowCount; ++i) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("match_tree_entity", i);
            String param_define = dynamicObject.getString("define_param");
            if (param.equals(param_define) && row != i) {
                ++repeatCount;
            }
        }
        // Any single match is enough, e.g. "custom" at rows 6 and 8 makes the check for row 6
        // return true.
        return repeatCount > 0;
    }

    private boolean isDefaultParam(String param) {
        // Same membership test as the MatchRule.commonParams checks elsewhere, reached through the
        // static accessor.
        return MatchRule.getCommonParams().contains(param);
    }
}

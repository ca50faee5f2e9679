/*
 * Backs a form for editing reconciliation match rules per bank version, switching between a common
 * template and a per-bank "define" template. Choosing a bank version or template calls
 * loadMatchRule, which loads the rule record and caches it as JSON in the page cache.
 * loadMatchParams then rebuilds the tree entry grid from that cached rule. Grid edits (update,
 * delete entry) rebuild the hyphen-joined rule string in the same cache, and the save operation
 * reads the cache back to write the rule and its parameter rows. The remove operation deletes a
 * bank's "define" template and reloads the common one.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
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
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.util.JsonUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 自定义对账规则插件
 */
public class MatchRulePlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    private static final String KEY_SAVE_BUTTON = "btn_save";
    private static final String KEY_ADD_BUTTON = "btn_add";
    private static final String KEY_DEL_BUTTON = "btn_del";
    private static final String KEY_SUBMIT_BUTTON = "btn_submit";
    /**
     * Combined with "instance", this prefix forms the single page-cache key holding the current
     * MatchRule as JSON; loadMatchRule writes it first, updateMatchRule and saveMatchRule rewrite
     * it, and loadMatchParams and the save operation read it, so those later steps find nothing
     * until a rule has been loaded.
     */
    private static final String PAGE_CACHE_KEY_PREFIX = "eb_matchRulePlugin_";
    private static final String KEY_TREE_BILL = "match_tree_entity";
    //对账规则实体属性
    private static final String entity = "receipt_bd_match_rule";
    //对账规则实体属性名称
    private static final String properties = "id,number,name,match_rule,bank_version";
    //对账参数实体属性
    private static final String match_param_entity = "receipt_bd_match_param";
    //对账参数实体属性名称
    private static final String match_param_properties = "number,name,detail_param,receipt_param,ref_id";
    //银企连公共服务
    private CommonService commonService = SpringContextUtil.getBean(CommonService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The row-click listener keeps the three editable text fields in step with the selected
        // grid row; the F7 listener is added only when the bank_list control exists, so forms
        // without that field skip the filter.
        TreeEntryGrid treeEntryGrid = this.getControl(KEY_TREE_BILL);
        treeEntryGrid.addRowClickListener(this);
        //添加银行版本帮助过滤
        BasedataEdit bankVersionFieldEdit = (BasedataEdit) getView().getControl("bank_list");
        if (bankVersionFieldEdit != null) {
            bankVersionFieldEdit.addBeforeF7SelectListener(this);

        }
    }

    /**
     * 调整新增时默认背影色
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same one-entry map, setting "bc" to "white", is pushed to eight flex panels, so
        // every panel gets an identical background when a new record is created.
        HashMap<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(8);
        fieldMap.put("bc", "white");
        this.getView().updateControlMetadata("ebc_flexpanelap1", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap2", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap3", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap4", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap5", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap6", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap7", fieldMap);
        this.getView().updateControlMetadata("ebc_flexpanelap8", fieldMap);
    }

    /**
     * 分录行点击事件，带出分录数据
     *
     * @param evt
     */
    public void entryRowClick(RowClickEvent evt) {
        // Copies the clicked row's three columns into the editing fields and records that row as
        // current, which the update and delete operations later read back with
        // getEntryCurrentRowIndex.
        int row = evt.getRow();

        TextEdit textEdit1 = (TextEdit) this.getControl("textfield1");
        TextEdit textEdit2 = (TextEdit) this.getControl("textfield2");
        TextEdit textEdit3 = (TextEdit) this.getControl("textfield3");

        //树单据集合字段
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(KEY_TREE_BILL, row);
        this.getModel().setValue("textfield1", dynamicObject.getString("define_param"));
        this.getModel().setValue("textfield2", dynamicObject.getString("receipt_param"));
        this.getModel().setValue("textfield3", dynamicObject.getString("detail_param"));
        // Rows whose match field is one of the common parameters are shown but locked, so common
        // template fields cannot be edited from this form; other rows unlock the fields.
        boolean isCommonParam = MatchRule.commonParams.contains(dynamicObject.getString("define_param"));
        textEdit1.setEnable("", !isCommonParam, 0);
        textEdit2.setEnable("", !isCommonParam, 0);
        textEdit3.setEnable("", !isCommonParam, 0);
        //设置TreeEntry的CurrentRowIndex选中行
        this.getModel().setEntryCurrentRowIndex(KEY_TREE_BILL, row);
    }

    /**
     * 初始化界面
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Editing buttons and the three text fields start hidden; the template_combo change
        // handler shows them again only when the chosen template value is "define".
        this.getView().setVisible(false, new String[]{KEY_SAVE_BUTTON, "btn_remove", KEY_ADD_BUTTON, "btn_update", KEY_DEL_BUTTON, "textfield1",
                "textfield2", "textfield3"});
    }

    /**
     * 属性变化事件，编辑过滤值列表，切换模板
     *
     * @param e 包含属性变化的变化集属信息和行为是否引发列表focus和列表刷新
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        String type = "";
        //当选择模板切换事件
        if (StringUtil.equals(fieldKey, "template_combo")) {
            // Switching template needs a bank version, because loadMatchRule filters the
            // non-common template by bank version; without one only a tip is shown and the grid is
            // left unchanged.
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行版本。",
                        "MatchRulePlugin_0", "ebg-receipt-formplugin"));
            } else {
                String bankVersion = dynamicObject.getString("number");
                ChangeData[] changeSet = e.getChangeSet();
                // Each change in the set re-applies visibility and reloads rule and parameters, so
                // the last new value decides what the grid shows.
                for (ChangeData changeData : changeSet) {
                    type = (String) changeData.getNewValue();
                    this.getView().setVisible("define".equals(type), new String[]{KEY_SAVE_BUTTON, "btn_remove", KEY_ADD_BUTTON, "btn_update", KEY_DEL_BUTTON, "textfield1",
                            "textfield2", "textfield3"});
                    //加载模板数据
                    loadMatchRule(bankVersion, type);
                    //加载对账参数
                    loadMatchParams();
                }
            }
        } else if (StringUtil.equals(fieldKey, "bank_list")) {
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行版本。",
                        "MatchRulePlugin_0", "ebg-receipt-formplugin"));
            } else {
                String bankVersion = dynamicObject.getString("number");
                //获取切换模板控件
                ComboEdit combo = this.getControl("template_combo");
                ComboProp comboProp = (ComboProp) combo.getProperty();
                List<ValueMapItem> mapItems = comboProp.getComboItems();
                //设置combo默认模板
                if (isDefinedMatchRule(bankVersion)) {//定制化模板
                    type = mapItems.get(1).getValue();
                } else {//通用模板
                    type = mapItems.get(0).getValue();
                }
                // Setting the combo value here and then loading directly keeps the grid consistent
                // with the bank version just picked, whatever template had been chosen before.
                this.getModel().setValue("template_combo", type);
                //加载模板数据
                loadMatchRule(bankVersion, type);
                //加载对账参数
                loadMatchParams();
            }
        }
    }

    /**
     * 过滤项变化事件
     *
     * @param e 过滤值列表,查询bank_version = bd_bankversion entity 可用的值
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("bank_list".equals(fieldKey)) {
            //查询已经实现的银行版本并转为qfilter
            List<String> bankVersionIDList = commonService.getImplBankVersionIdList();
            List<QFilter> qFilters = new ArrayList<>(16);
            // Only bank versions whose numbers the common service reports as implemented are
            // offered, further narrowed to records with enable "1" and status "C"; approved-only
            // display is turned off so this filter list decides what appears.
            qFilters.add(new QFilter("number", "in", bankVersionIDList));
            qFilters.add(QFilter.of("enable=? and status=?", "1", "C"));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter().setQFilters(qFilters);

        }
    }


    /**
     * 基础资料的工具栏操作触发事件
     *
     * @param args 包含工具栏操作关键等信息
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作事件源
        FormOperate formOperate = (FormOperate) args.getSource();
        //基础资料的工具栏操作
        if (StringUtil.equals(formOperate.getOperateKey(), "save")) {
            //校验新增行:匹配字段、回单参数、明细参数必填
            String alertMsg = checkTreeGrid();
            // checkTreeGrid returns an empty string when every row has all three columns filled;
            // any text returned is the first failing row's message and blocks the save.
            if (!StringUtils.isEmpty(alertMsg)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，%s。",
                        "MatchRulePlugin_15", "ebg-receipt-formplugin"), alertMsg));
            } else if (!isAddNewParams()) {//必须新增过匹配字段
                // isAddNewParams requires more than six grid rows, so a save with only the
                // preloaded rows is refused.
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请新增匹配字段。",
                        "MatchRulePlugin_2", "ebg-receipt-formplugin"));
            } else {//保存模板数据和参数信息
                // The rule saved is the cached one, whose rule string updateMatchRule keeps
                // current; if nothing was cached the save branch does nothing and shows no
                // message.
                String jsonStr = this.getPageCache().get(PAGE_CACHE_KEY_PREFIX + "instance");//缓存对账规则对象
                if (StringUtil.isNotNil(jsonStr)) {
                    MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
                    //保存到数据库
                    saveMatchRule(matchRule);

                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "MatchRulePlugin_3", "ebg-receipt-formplugin"));
                }
            }
        } else if (StringUtil.equals(formOperate.getOperateKey(), "remove")) {
            //重置模板，即先删除定制化对账模板，然后通用模板重新加载
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            // Reset needs a selected bank version; with none, the "reset completed" message is
            // shown without touching any data.
            if (dynamicObject != null) {
                String bankVersion = dynamicObject.getString("number");
                // Only a bank version that already has a "define" template is reset; otherwise
                // this branch shows nothing and changes nothing.
                if (this.isDefinedMatchRule(bankVersion)) {//已经定制化过模板，执行删除
                    //删除定制化模板
                    this.removeMatchRule(bankVersion);
                    //加载通用模板数据
                    this.loadMatchRule(bankVersion, "common");
                    //加载对账参数
                    this.loadMatchParams();
                    // The text fields are cleared because the grid was rebuilt from the common
                    // template and no row is selected for editing.
                    this.getModel().setValue("textfield1", "");
                    this.getModel().setValue("textfield2", "");
                    this.getModel().setValue("textfield3", "");
                    this.getView().showSuccessNotification(ResManager.loadKDString("重置成功",
                            "MatchRulePlugin_4", "ebg-receipt-formplugin"));
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("重置已完成",
                        "MatchRulePlugin_5", "ebg-receipt-formplugin"));
            }
        } else if (StringUtil.equals(formOperate.getOperateKey(), "newentry")) {
            //新增分录不做处理
        } else if (StringUtil.equals(formOperate.getOperateKey(), "update")) {
            //更新到分录里
            int row = this.getModel().getEntryCurrentRowIndex(KEY_TREE_BILL);
            // toUpdateParam is the current row's existing match field; it lets the duplicate check
            // ignore a row that keeps its own name, and lets common rows be refused even when the
            // new text is different.
            String toUpdateParam = (String) this.getModel().getValue("define_param", row);
            String defineParam = (String) this.getModel().getValue("textfield1");
            String receiptParam = (String) this.getModel().getValue("textfield2");
            String detailParam = (String) this.getModel().getValue("textfield3");
            //校验不能为空
            if (StringUtils.isEmpty(defineParam) || StringUtils.isEmpty(receiptParam) || StringUtils.isEmpty(detailParam)) {
                this.getView().showErrorNotification(ResManager.loadKDString("更新失败，待更新字段不允许为空。",
                        "MatchRulePlugin_6", "ebg-receipt-formplugin"));
                // Returning here skips the remaining checks, so a half-filled edit never reaches
                // the grid or the cached rule.
                return;
            }
            //校验匹配字段是否重复
            if (!defineParam.equals(toUpdateParam) && isRepeatDefine(defineParam)) {
                // isRepeatDefine scans every row, so renaming to any name already present fails;
                // keeping the same name is allowed because that case skips the scan.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，匹配字段%s重复。",
                        "MatchRulePlugin_7", "ebg-receipt-formplugin"), defineParam));
                //防呆:通用模板字段禁止更新
            } else if (isDefaultParam(defineParam)) {
                // A new match field equal to a common parameter is refused, so common names cannot
                // be added twice through a rename.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，匹配字段%s为通用模板字段，不允许更新。",
                        "MatchRulePlugin_8", "ebg-receipt-formplugin"), defineParam));
                //校验实际选中行匹配字段是否为通用模板字段
            } else if (isDefaultParam(toUpdateParam)) {
                // Row is shown 1-based, e.g. current index 6 is reported as row 7, followed by the
                // common field name that occupies it.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，当前行号为%1$s，匹配字段%2$s为通用模板字段，不允许更新。",
                        "MatchRulePlugin_16", "ebg-receipt-formplugin"), row + 1, toUpdateParam));
            } else {//更新
                // Only after all checks pass are the three columns written to the row, and
                // updateMatchRule then rebuilds the rule string from the whole grid.
                this.getModel().setValue("define_param", defineParam, row);
                this.getModel().setValue("receipt_param", receiptParam, row);
                this.getModel().setValue("detail_param", detailParam, row);
                //更新对账规则规则
                updateMatchRule();
            }

        } else if (StringUtil.equals(formOperate.getOperateKey(), "deleteentry")) {
            //删除分录行时，需要判断是否为通用模板字段
            IEntryOperate entryOperate = this.getModel();
            // The row removed is the grid's current row, as set by entryRowClick, not a row passed
            // in with the operation.
            int row = entryOperate.getEntryCurrentRowIndex(KEY_TREE_BILL);
            DynamicObject dynamicObject = entryOperate.getEntryRowEntity(KEY_TREE_BILL, row);
            String name = dynamicObject.getString("define_param");
            // Common parameter rows are kept; the code below still refreshes the fields and rule
            // so the form stays in step either way.
            if (MatchRule.commonParams.contains(name)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，匹配字段%s为通用模板字段，不允许删除。",
                        "MatchRulePlugin_10", "ebg-receipt-formplugin"), name));
            } else {
                entryOperate.deleteEntryRow(KEY_TREE_BILL, row);
            }
            //带出当前选中行数据
            row = entryOperate.getEntryCurrentRowIndex(KEY_TREE_BILL);
            // After a delete the framework's current row may have moved, so the fields are
            // refilled from whatever row is now current, using the same lock rule as
            // entryRowClick.
            this.getModel().setValue("textfield1", this.getModel().getValue("define_param", row));
            this.getModel().setValue("textfield2", this.getModel().getValue("receipt_param", row));
            this.getModel().setValue("textfield3", this.getModel().getValue("detail_param", row));
            // updateMatchRule runs after this, so the cached rule string drops the deleted field,
            // e.g. grid rows A, B, X becoming A, B gives rule "A-B".
            boolean isCommonParam = MatchRule.commonParams.contains(this.getModel().getValue("define_param", row));
            TextEdit textEdit1 = (TextEdit) this.getControl("textfield1");
            TextEdit textEdit2 = (TextEdit) this.getControl("textfield2");
            TextEdit textEdit3 = (TextEdit) this.getControl("textfield3");
            textEdit1.setEnable("", !isCommonParam, 0);
            textEdit2.setEnable("", !isCommonParam, 0);
            textEdit3.setEnable("", !isCommonParam, 0);
            //更新别缓存对账规则
            this.updateMatchRule();
        }
    }

    //保存对账规则到对账模板
    private void saveMatchRule(MatchRule rule) {

        DynamicObject dynamicObject;
        // An empty id means the cached rule was never stored, so a fresh record is created.
        if (StringUtils.isEmpty(rule.getId())) {
            //新增
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            //更新
            dynamicObject = BusinessDataServiceHelper.loadSingle(rule.getId(), entity);
            // A missing record, or one numbered "common", gets a new object, so saving never
            // overwrites the shared common template and instead creates a bank-specific copy.
            if (dynamicObject == null || StringUtils.equals(dynamicObject.getString("number"), "common")) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
            }
        }
        // Every record written here is numbered "define", which is what isDefinedMatchRule and
        // removeMatchRule later search for.
        dynamicObject.set("number", "define");//定制模板
        dynamicObject.set("name", rule.getName());
        dynamicObject.set("bank_version", rule.getBankVersion());
        dynamicObject.set("match_rule", rule.getRule());
        dynamicObject.set("status", "A");
        Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        DynamicObject savedObject = (DynamicObject) savedObjects[0];
        // The saved id is stored back into the rule and the cache before parameters are saved,
        // because saveMatchParams uses that id as ref_id and a later save then updates this same
        // record.
        rule.setId(savedObject.getString("id"));
        String jsonStr = JsonUtil.toJson(rule);
        this.getPageCache().put(PAGE_CACHE_KEY_PREFIX + "instance", jsonStr);
        //获取所有参数
        rule = getMatchParams(rule);
        //保存参数
        saveMatchParams(rule);
    }

    //获取所有的参数
    private MatchRule getMatchParams(MatchRule rule) {
        // Collects the grid rows into the rule's define, receipt and detail mappings, skipping
        // common parameters so only added fields become parameter records.
        IEntryOperate entryOperate = this.getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity(KEY_TREE_BILL);
        String receiptParam;
        String detailParam;
        for (DynamicObject dynamicObject : collection) {
            String defineParam = dynamicObject.getString("define_param");
            if (MatchRule.commonParams.contains(defineParam)) {
                continue;
            }
            // Blank match fields are skipped entirely, and blank receipt or detail values are left
            // out of the mapping, so saveMatchParams gets no entry for them.
            if (StringUtil.isNotNil(defineParam)) {
                rule.addDefineParam(defineParam);
                receiptParam = dynamicObject.getString("receipt_param");
                if (StringUtil.isNotNil(receiptParam)) {
                    rule.addReceiptParam(defineParam, receiptParam);
                }
                detailParam = dynamicObject.getString("detail_param");
                if (StringUtil.isNotNil(detailParam)) {
                    rule.addDetailParam(defineParam, detailParam);
                }
            }
        }
        return rule;
    }

    //保存对账参数
    private void saveMatchParams(MatchRule rule) {
        String refId = rule.getId();
        // The rule string is split on "-" to get the fields that belong to the rule, e.g. "A-B-X"
        // gives A, B and X; only parameters in this list are kept.
        String[] ruleParts = rule.getRule().split("-");
        List<String> paramList = Arrays.asList(ruleParts);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(1);
        List<DynamicObject> updateObjectList = new ArrayList<>(1);
        for (String defineParam : rule.getDefineParams()) {
            //创建或更新数据库
            QFilter filter = QFilter.of("number = ? and ref_id = ?", defineParam, refId);
            // Each parameter is looked up by its number and the rule id, so saving again updates
            // the existing row instead of adding a duplicate.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(match_param_entity, match_param_properties, filter.toArray());
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(match_param_entity);
                dynamicObject.set("number", defineParam);
                dynamicObject.set("name", defineParam);
                dynamicObject.set("ref_id", refId);
                dynamicObject.set("status", "A");
            }
            dynamicObject.set("detail_param", rule.getDetailMapping().get(defineParam));
            dynamicObject.set("receipt_param", rule.getReceiptMapping().get(defineParam));
            if (paramList.contains(defineParam)) {
                // Rows whose id reads as "0" go to the insert batch and the rest to the update
                // batch, so new and loaded records are written with different service calls.
                if (StringUtils.equals(dynamicObject.getString("id"), "0")) {
                    dynamicObjectList.add(dynamicObject);
                } else {
                    updateObjectList.add(dynamicObject);
                }

            } else {
                // A define parameter that is not in the rule string is deleted right away rather
                // than saved.
                DeleteServiceHelper.delete(match_param_entity, filter.toArray());
            }
        }
        // Inserts and updates are each done as one batch call after the loop, and only when the
        // batch is non-empty.
        if (dynamicObjectList.size() > 0) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
        if (updateObjectList.size() > 0) {
            SaveServiceHelper.update(updateObjectList.toArray(new DynamicObject[0]));
        }
        //根据新生成的匹配规则去除对账规则之外的参数
        QFilter filter = QFilter.of("ref_id = ?", refId);
        // A final sweep loads every stored parameter for this rule id and deletes those whose
        // number is not in the rule, e.g. rule "A-B-X" with stored X and Y deletes Y, which covers
        // grid rows removed before saving.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray());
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

    //是否已定制过模板
    private boolean isDefinedMatchRule(String bankVersion) {
        // True when any rule record for this bank version is numbered "define"; it picks the
        // default template and gates the reset.
        QFilter filter = QFilter.of("bank_version=? and number=?", bankVersion, "define");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        return dynamicObject != null;
    }

    //设置缓存对账规则，同时显示到模板
    private void loadMatchRule(String bankVersion, String type) {
        // A new MatchRule is cached even when no record matches, then with no id or rule, so later
        // steps read an empty rule instead of the previous one.
        MatchRule matchRule = new MatchRule(); //New 对象缓存
        matchRule.setBankVersion(bankVersion);
        matchRule.setType(type);
        QFilter filter = QFilter.of("bank_version=? and number=?", bankVersion, type);
        // The common template is looked up by number alone, so one shared record serves every bank
        // version; other types also filter by bank version.
        if ("common".equals(type)) {
            filter = QFilter.of("number=?", type);

        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            String rule = dynamicObject.getString("match_rule");
            String name = dynamicObject.getString("name");
            matchRule.setId(id);
            matchRule.setRule(rule);
            matchRule.setName(name);
            // The rule string is shown read-only because it is derived from the grid rows by
            // updateMatchRule, not typed.
            this.getView().getModel().setValue("receipt_rule", rule);
            TextEdit textEdit = this.getControl("receipt_rule");
            textEdit.setEnable("", false, 0);

        }
        //放入缓存
        String jsonStr = JsonUtil.toJson(matchRule);
        // Overwrites whatever rule was cached before, so switching bank or template discards
        // unsaved grid edits held in the cache.
        this.getPageCache().put(PAGE_CACHE_KEY_PREFIX + "instance", jsonStr);
    }

    //加载参数到模板
    public void loadMatchParams() {

        // Rebuilds the grid only when a rule is cached; otherwise the existing rows are left
        // unchanged.
        String jsonStr = this.getPageCache().get(PAGE_CACHE_KEY_PREFIX + "instance");
        if (StringUtil.isNotNil(jsonStr)) {
            IEntryOperate entryOperate = this.getModel();
            // All rows are cleared first, so the grid always starts from the common rows and never
            // mixes in rows from the previous template.
            entryOperate.deleteEntryData(KEY_TREE_BILL);
            MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
            String id = matchRule.getId();
            //数据库对账参数
            QFilter filter = QFilter.of("ref_id = ?", id);
            // Stored parameters are read in ascending id order, which fixes the order the added
            // rows appear below the common rows.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray(), "id asc");
            //加载到分录
            for (String param : MatchRule.commonParams) {
                // Each common parameter becomes a row with the same value in all three columns,
                // and these rows always come first.
                int row = entryOperate.createNewEntryRow(KEY_TREE_BILL);
                this.getModel().setValue("define_param", param, row);
                this.getModel().setValue("receipt_param", param, row);
                this.getModel().setValue("detail_param", param, row);
            }
            if (StringUtils.isNotEmpty(matchRule.getRule())) {
                String[] ruleParts = matchRule.getRule().split("-");
                List<String> paramList = Arrays.asList(ruleParts);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // A stored parameter is shown only when its number appears in the rule
                        // string, so leftover parameter rows no longer in the rule stay hidden.
                        if (paramList.contains(dynamicObject.getString("number"))) {
                            int row = entryOperate.createNewEntryRow(KEY_TREE_BILL);
                            this.getModel().setValue("define_param", dynamicObject.getString("number"), row);
                            this.getModel().setValue("receipt_param", dynamicObject.getString("receipt_param"), row);
                            this.getModel().setValue("detail_param", dynamicObject.getString("detail_param"), row);
                        }
                    }
                }
            }
        }
    }

    //锁定模板分录数据
    private void lockGridData() {
        TreeEntryGrid treeEntryGrid = this.getControl(KEY_TREE_BILL);
        int rowCount = treeEntryGrid.getModel().getEntryRowCount(treeEntryGrid.getEntryKey());
        for (int i = 0; i < rowCount; i++) {
            treeEntryGrid.setRowLock(true, new int[]{i});
        }
    }

    //更新缓存对应的规则字段
    private void updateMatchRule() {
        // Rebuilds the rule string from every grid row's match field in row order, common rows
        // included, joined with "-", e.g. rows A, B, X give "A-B-X".
        TextEdit textEdit = this.getControl("receipt_rule");
        textEdit.setEnable("", false, 0);
        int rowCount = this.getModel().getEntryRowCount(KEY_TREE_BILL);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(KEY_TREE_BILL, i);
            String param = dynamicObject.getString("define_param");
            sb.append(param);
            if (i < rowCount - 1) {
                sb.append("-");
            }
        }
        // The string is both shown in the read-only field and stored in the cached rule, which is
        // the value the save operation persists.
        String rule = sb.toString();
        this.getModel().setValue("receipt_rule", rule);
        String jsonStr = this.getPageCache().get(PAGE_CACHE_KEY_PREFIX + "instance");
        MatchRule matchRule;
        // With no cached rule a new MatchRule is used, holding only this rule string, with no id
        // or bank version.
        if (StringUtil.isNotNil(jsonStr)) {
            matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
        } else {
            matchRule = new MatchRule();
        }
        matchRule.setRule(rule);
        //修改缓存
        this.getPageCache().put(PAGE_CACHE_KEY_PREFIX + "instance", JsonUtil.toJson(matchRule));
    }

    //删除定制化匹配模板数据
    private boolean removeMatchRule(String bankVersion) {
        // Only the bank's "define" record is targeted, so the common template is never removed by
        // a reset.
        QFilter filter = QFilter.of("bank_version=? and number=?", bankVersion, "define");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            //删除对账模板
            DeleteServiceHelper.delete(entity, filter.toArray());
            //删除对账参数
            filter = QFilter.of("ref_id = ?", id);
            // Parameters are deleted by the removed rule's id, taking every parameter row saved
            // under that template with it.
            DeleteServiceHelper.delete(match_param_entity, filter.toArray());
        }
        return true;
    }

    //校验树分录行数据
    private String checkTreeGrid() {
        // Checks rows from the top and stops at the first row missing any column, e.g. row index 2
        // with an empty receipt column yields that message plus "行号：3"; an all-filled grid returns
        // "".
        String msg = "";
        int rowCount = this.getModel().getEntryRowCount(KEY_TREE_BILL);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(KEY_TREE_BILL, i);
            String param_define = dynamicObject.getString("define_param");
            String param_receipt = dynamicObject.getString("receipt_param");
            String param_detail = dynamicObject.getString("detail_param");
            if (StringUtils.isEmpty(param_define)) {
                sb.append(ResManager.loadKDString("匹配字段为空。",
                        "MatchRulePlugin_11", "ebg-receipt-formplugin"));
            }
            if (StringUtils.isEmpty(param_receipt)) {
                sb.append(ResManager.loadKDString("回单映射字段为空。",
                        "MatchRulePlugin_12", "ebg-receipt-formplugin"));
            }
            if (StringUtils.isEmpty(param_detail)) {
                sb.append(ResManager.loadKDString("明细映射字段为空。",
                        "MatchRulePlugin_13", "ebg-receipt-formplugin"));
            }
            // The builder is only non-empty after a missing column in this row, so one row's
            // messages and row number form the whole result.
            if (!StringUtils.isEmpty(sb.toString())) {
                sb.append(ResManager.loadKDString("行号：",
                        "MatchRulePlugin_14", "ebg-receipt-formplugin")).append(i + 1).append("\r\n");
                msg = sb.toString();
                break;
            }

        }
        return msg;
    }

    //是否新增了字段
    private Boolean isAddNewParams() {
        // Passes only when the grid holds more than six rows; fewer rows make the save refuse with
        // a request to add match fields.
        int rowCount = this.getModel().getEntryRowCount(KEY_TREE_BILL);
        return rowCount > 6;
    }

    //模板字段是否重复
    private Boolean isRepeatDefine(String param) {
        // Counts rows whose match field equals the given value and reports true for any match, so
        // the current row counts too; the update check calls it only when the name is changing.
        int repeatCount = 0;
        int rowCount = this.getModel().getEntryRowCount(KEY_TREE_BILL);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(KEY_TREE_BILL, i);
            String param_define = dynamicObject.getString("define_param");
            if (param.equals(param_define)) {
                repeatCount++;
            }
        }
        return repeatCount > 0;
    }

    //是否通用模板字段
    private boolean isDefaultParam(String param) {
        // Uses the same common parameter set that decides which grid rows are locked and skipped
        // on save.
        return MatchRule.getCommonParams().contains(param);
    }
}

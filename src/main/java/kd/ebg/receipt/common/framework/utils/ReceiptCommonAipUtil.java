/*
 * Builds receipt numbers and maintains the per-bank daily receipt summary. A receipt or detail
 * number is the values of the bank's match rule fields, normalized and joined with underscores.
 * The rule comes from receipt_bd_match_rule, with field names mapped through
 * receipt_bd_match_param, or falls back to the common params. againInstallReceiptNo reapplies the
 * numbering to stored receipts, and handleReceiptInfo upserts receipt_info with its batch number
 * and counts.
 */
package kd.ebg.receipt.common.framework.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.formplugin.plugin.match.MatchRule;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 回单公共接口：每日回单汇总（receipt_info）与按匹配规则重算回单编号
 */
public class ReceiptCommonAipUtil {
    private static final String TASK = "receipt_download_task";
    private static final String INFO = "receipt_info";
    private static final String DETAIL = "receipt_detail";

    /**
     * 按银行当前的匹配规则（自定义规则，否则通用6字段规则）重算该银行已下载回单的回单编号；需要 EBContext 的租户
     */
    public void againInstallReceiptNo(String bankVersion) {
        EBContext context = EBContext.getContext();
        // Fields are resolved once per call and reused for every receipt.
        List<String> fields = receiptFields(bankVersion);
        List<DynamicObject> changed = new ArrayList<>(16);
        // Loads all of the tenant's receipts for the bank version in one batch; with no EBContext
        // the tenant filter compares against null.
        for (DynamicObject receipt : BusinessDataServiceHelper.load(DETAIL,
                "id, acc_no, opp_acc_no, trans_date, amount, cd_flag, serial_no, custom_fields, receipt_no",
                new QFilter[]{new QFilter("bank_version.number", "=", bankVersion),
                        new QFilter("custom_id", "=", context == null ? null : context.getCustomID())})) {
            String receiptNo = receiptNo(receipt, fields);
            // Only receipts whose number actually changes are collected and saved.
            if (!Objects.equals(receiptNo, receipt.getString("receipt_no"))) {
                receipt.set("receipt_no", receiptNo);
                changed.add(receipt);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 新建或更新银行某天的回单汇总：批次号（batchNo 为空时沿用已有的或当天任务的，否则新生成），
     * recount 为true时重算当天的任务数与回单账号数
     */
    public static void handleReceiptInfo(String customID, String bankVersion, String batchNo, LocalDate transDate,
                                         boolean recount) {
        // The same tenant, version and date filters select both the summary row and that day's
        // tasks.
        QFilter[] dayOfBank = new QFilter[]{new QFilter("custom_id", "=", customID),
                new QFilter("bank_version.number", "=", bankVersion), new QFilter("trans_date", "=", transDate)};
        DynamicObject info = BusinessDataServiceHelper.loadSingle(INFO,
                "id, bank_version, trans_date, custom_id, batch_no, task_num, receipt_acnt_num", dayOfBank);
        if (info == null) {
            DynamicObject bank = BusinessDataServiceHelper.loadSingle("aqap_bank", "id",
                    new QFilter("number", "=", bankVersion).toArray());
            info = BusinessDataServiceHelper.newDynamicObject(INFO);
            // A bank version number with no aqap_bank row leaves bank_version null.
            info.set("bank_version", bank == null ? null : bank.getLong("id"));
            info.set("trans_date", java.sql.Date.valueOf(transDate));
            info.set("custom_id", customID);
        }
        // Batch number priority: the argument, then the stored summary, then any task of that day,
        // then a new id.
        if (batchNo == null) {
            batchNo = info.getString("batch_no");
        }
        if (batchNo == null) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(TASK, "batch_no", dayOfBank);
            batchNo = task == null || task.getString("batch_no") == null ? String.valueOf(ID.genLongId())
                    : task.getString("batch_no");
        }
        info.set("batch_no", batchNo);
        // The aggregate query yields one row even when the day has no tasks, so get(0) finds
        // counts of 0.
        if (recount) {
            DynamicObjectCollection counts = QueryServiceHelper.query(TASK,
                    "count(1) as task_num, count(distinct acc_no) as receipt_acnt_num", dayOfBank);
            // task_num counts task rows and receipt_acnt_num counts distinct accounts: three tasks
            // over two accounts give 3 and 2.
            info.set("task_num", counts.get(0).getInt("task_num"));
            info.set("receipt_acnt_num", counts.get(0).getInt("receipt_acnt_num"));
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
    }

    /**
     * 匹配规则各字段对应的回单字段，依规则顺序
     */
    public static List<String> receiptFields(String bankVersion) {
        return ruleFields(bankVersion, "receipt_param");
    }

    /**
     * 匹配规则各字段对应的交易明细字段，依规则顺序
     */
    public static List<String> detailFields(String bankVersion) {
        return ruleFields(bankVersion, "detail_param");
    }

    /**
     * 匹配规则各字段经匹配参数的映射列（receipt_param 或 detail_param）对应的字段，依规则顺序
     */
    private static List<String> ruleFields(String bankVersion, String mapping) {
        // Only the rule numbered define for this bank version counts as the custom rule.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("receipt_bd_match_rule", "id, match_rule",
                QFilter.of("bank_version=? and number=?", bankVersion, "define").toArray());
        // A missing rule or an empty match_rule falls back to the common params.
        if (rule == null || StringUtils.isEmpty(rule.getString("match_rule"))) {
            return MatchRule.getCommonParams();
        }
        Map<String, String> receiptParams = new HashMap<>(16);
        for (DynamicObject param : BusinessDataServiceHelper.load("receipt_bd_match_param", "number, " + mapping,
                QFilter.of("ref_id = ?", rule.getString("id")).toArray())) {
            // Params with an empty mapping are left out, so their names pass through unchanged
            // below.
            if (StringUtils.isNotEmpty(param.getString(mapping))) {
                receiptParams.put(param.getString("number"), param.getString(mapping));
            }
        }
        List<String> fields = new ArrayList<>(8);
        // match_rule is a hyphen-joined list of param numbers; each part maps through the table,
        // and unmapped parts are kept as written.
        for (String param : rule.getString("match_rule").split("-")) {
            fields.add(receiptParams.getOrDefault(param, param));
        }
        return fields;
    }

    /**
     * 回单编号：各字段的值以 "_" 连接；账号取账号编码，其他通用字段取同名列，自定义字段取自 custom_fields
     */
    public static String receiptNo(DynamicObject receipt, List<String> fields) {
        String customText = receipt.getString("custom_fields");
        JSONObject custom = StringUtils.isEmpty(customText) ? new JSONObject() : JSON.parseObject(customText);
        // accNo takes the account's number, common fields read the column given by column(), and
        // other names come from the custom_fields JSON, giving null when absent.
        return number(fields, field -> "accNo".equals(field) ? receipt.getString("acc_no.number")
                : MatchRule.getCommonParams().contains(field) ? receipt.get(column(field)) : custom.getString(field));
    }

    /**
     * 交易明细（aqap_bd_detailinfo）的编号，与回单编号同一写法；各字段取同名列
     */
    public static String detailNo(DynamicObject detail, List<String> fields) {
        return number(fields, field -> detail.get(column(field)));
    }

    /**
     * 各字段的值以 "_" 连接；日期为 yyyyMMdd，金额保留两位小数
     */
    private static String number(List<String> fields, Function<String, Object> valueOf) {
        StringJoiner number = new StringJoiner("_");
        for (String field : fields) {
            // A missing value adds an empty part, so the separator count stays fixed: three fields
            // with the middle one missing give "a__c".
            number.add(noPart(valueOf.apply(field)));
        }
        return number.toString();
    }

    /**
     * 字段的列名：oppAccNo 即 opp_acc_no
     */
    private static String column(String field) {
        // Inserts an underscore before each capital that follows a lowercase letter or digit, then
        // lowercases: serialNo becomes serial_no.
        return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static String noPart(Object value) {
        if (value instanceof java.util.Date) {
            // Dates become yyyyMMdd through LocalDate.
            return LocalDateUtils.date2LocalDate((java.util.Date) value).format(DateTimeFormatter.BASIC_ISO_DATE);
        }
        if (value instanceof BigDecimal) {
            // Amounts round half up to two places and print without an exponent: 12.345 gives
            // 12.35, and 1E+2 gives 100.00.
            return ((BigDecimal) value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}

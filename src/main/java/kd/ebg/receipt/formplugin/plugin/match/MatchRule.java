/*
 * Holds one receipt matching rule: its id, number, name, bank version and rule text, plus the
 * custom fields it adds beyond the six shared ones. It also keeps two key-to-parameter maps, one
 * for receipts and one for details. Callers fill the maps with addReceiptParam and addDetailParam,
 * then call mapping2Json to write them as JSON into receiptExt and detailExt. Until that call, the
 * two JSON fields do not reflect the maps. setType sets both the number and a localized display
 * name from a single type string.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.formplugin.util.JsonUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

public class MatchRule {
    //电子回单规则的公共字段
    public static final List<String> commonParams = Arrays.asList("accNo", "oppAccNo", "transDate", "Amount", "cdFlag", "serialNo");
    //是否需要过滤
    public static final boolean isNeedFilter = false;

    public static List<String> getCommonParams() {
        return commonParams;
    }

    private String id;
    private String number;
    private String name;
    private String bankVersion;
    /**
     * 规则的自定义字段
     */
    private List<String> defineParams = new ArrayList<>(16);
    private String rule;
    private String receiptExt;
    private String detailExt;
    /**
     * Both maps start empty. Putting a key that is already present replaces the earlier parameter
     * for that key.
     */
    private Map<String, String> receiptMapping = Maps.newHashMapWithExpectedSize(8);
    private Map<String, String> detailMapping = Maps.newHashMapWithExpectedSize(8);


    public List<String> getDefineParams() {
        return defineParams;
    }

    /**
     * Replaces the list reference itself, so later addDefineParam calls write into the list the
     * caller passed in.
     */
    public void setDefineParams(List<String> defineParams) {
        this.defineParams = defineParams;
    }

    public Map<String, String> getReceiptMapping() {
        return receiptMapping;
    }

    public void setReceiptMapping(Map<String, String> receiptMapping) {
        this.receiptMapping = receiptMapping;
    }

    public Map<String, String> getDetailMapping() {
        return detailMapping;
    }

    public void setDetailMapping(Map<String, String> detailMapping) {
        this.detailMapping = detailMapping;
    }

    /**
     * The exact value "common" gets the six-field template name and any other value gets the
     * custom template name. In both cases number is set to the type exactly as given.
     */
    public void setType(String type) {
        if (StringUtil.equals(type, "common")) {
            this.name = ResManager.loadKDString("通用6字段模板。", "MatchRule_0", "ebg-receipt-formplugin");
        } else {
            this.name = ResManager.loadKDString("自定义模板", "MatchRule_1", "ebg-receipt-formplugin");
        }
        this.number = type;
    }

    public void addDefineParam(String param) {
        if (commonParams.contains(param)) {
        }
        // Appends without any duplicate check, so adding the same field twice stores it twice.
        this.defineParams.add(param);
    }

    public void addReceiptParam(String key, String param) {
        this.receiptMapping.put(key, param);
    }

    public void addDetailParam(String key, String param) {
        this.detailMapping.put(key, param);
    }

    /**
     * Overwrites both JSON fields with the current map contents. Later map changes appear in
     * receiptExt and detailExt only after this is called again.
     */
    public void mapping2Json() {
        this.receiptExt = JsonUtil.toJson(receiptMapping);
        this.detailExt = JsonUtil.toJson(detailMapping);
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }


    public String getReceiptExt() {
        return receiptExt;
    }

    public void setReceiptExt(String receiptExt) {
        this.receiptExt = receiptExt;
    }

    public String getDetailExt() {
        return detailExt;
    }

    public void setDetailExt(String detailExt) {
        this.detailExt = detailExt;
    }


}

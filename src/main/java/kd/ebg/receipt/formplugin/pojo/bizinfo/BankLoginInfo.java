/*
 * Carries one bank login configuration item for display on a form. It holds the item's id and
 * value, display name, choice lists, read-only and nullable flags, input type, length and
 * value-size limits, multilingual texts and a condition for when the front end shows it. It has no
 * logic of its own; each field has a plain getter and setter. List and object fields are stored
 * and returned by reference, so callers share whatever they pass in.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;

public class BankLoginInfo {
    private String bankVersionID;
    private String bankConfigId;
    /**
     * Choice values are kept apart from sourceNames and mlSourceNames, and nothing here checks
     * that the lists have matching sizes.
     */
    private List<String> sourceValues;
    private List<String> sourceNames;
    private String bankConfigValue;
    private String bankConfigName;
    /**
     * The boolean flags default to false and the Integer limits to null, so an unset limit can be
     * told apart from zero.
     */
    private boolean readOnly;
    private boolean nullable;
    private String inputType;
    /**
     * The accessors are isBankConfig and setBankConfig, so JavaBean tools see this as the property
     * "bankConfig", not "isBankConfig".
     */
    private boolean isBankConfig;
    private String desc;
    private Integer maxLength;

    private Integer minValueNum;  //最小值的数值位数


    /**
     * Has the same Integer form as minValueNum; nothing here keeps it at or above minValueNum.
     */
    private Integer maxValueNum;

    /**
     * Multilingual texts stored alongside the plain-string fields and set independently of them,
     * so the two can disagree if a caller updates only one.
     */
    private List<MultiLangEnumBridge> mlSourceNames;
    private MultiLangEnumBridge mlBankConfigName;
    private List<MultiLangEnumBridge> mlDesc;


    /**
     * 前端显示逻辑判断的依据字段 及 传入值
     */
    private ShowByFieldAndVal showByFieldAndVal;

    /**
     * Independent of inputType; nothing in this class links the two.
     */
    private String type;

    public Integer getMinValueNum() {
        return minValueNum;
    }

    public void setMinValueNum(Integer minValueNum) {
        this.minValueNum = minValueNum;
    }

    public Integer getMaxValueNum() {
        return maxValueNum;
    }

    public void setMaxValueNum(Integer maxValueNum) {
        this.maxValueNum = maxValueNum;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }


    public String getBankConfigValue() {
        return bankConfigValue;
    }

    public void setBankConfigValue(String bankConfigValue) {
        this.bankConfigValue = bankConfigValue;
    }

    public String getBankConfigName() {
        return bankConfigName;
    }

    public void setBankConfigName(String bankConfigName) {
        this.bankConfigName = bankConfigName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public boolean isBankConfig() {
        return isBankConfig;
    }

    public void setBankConfig(boolean bankConfig) {
        isBankConfig = bankConfig;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public List<String> getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(List<String> sourceNames) {
        this.sourceNames = sourceNames;
    }

    public List<MultiLangEnumBridge> getMlSourceNames() {
        return mlSourceNames;
    }

    public void setMlSourceNames(List<MultiLangEnumBridge> mlSourceNames) {
        this.mlSourceNames = mlSourceNames;
    }

    public MultiLangEnumBridge getMlBankConfigName() {
        return mlBankConfigName;
    }

    public void setMlBankConfigName(MultiLangEnumBridge mlBankConfigName) {
        this.mlBankConfigName = mlBankConfigName;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc;
    }

    public ShowByFieldAndVal getShowByFieldAndVal() {
        return showByFieldAndVal;
    }

    public void setShowByFieldAndVal(ShowByFieldAndVal showByFieldAndVal) {
        this.showByFieldAndVal = showByFieldAndVal;
    }
}

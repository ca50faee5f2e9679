/*
 * Carries what is needed to build one configuration field: key, labels, input type, options,
 * defaults, flags and numeric bounds. Several texts come in pairs of a plain value and a
 * multilingual one. FieldUtil.getName, getDesc, getSourceNames and getDefaultValue pick the plain
 * value when it is non-empty and fall back to the multilingual one otherwise.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 一个配置参数，动态渲染为文本、多行文本、整数、下拉、密码或上传字段
 */
public class PropertyConfigItemInfo {
    private String key;
    private String name;
    /**
     * FieldUtil.getName reads this only when name is empty.
     */
    private MultiLangEnumBridge mlName;
    private String desc;
    /**
     * A list because FieldUtil.getDesc concatenates every entry, with no separator, into one
     * description.
     */
    private List<MultiLangEnumBridge> mlDesc = new ArrayList<>(4);
    private String type;
    private String inputType;
    /**
     * Through FieldUtil.getDefaultValue a null result becomes an empty list, so defaults are read
     * as a list even for a single value.
     */
    private List<String> defaultValues = new ArrayList<>(4);
    private List<MultiLangEnumBridge> mlDefaultValues = new ArrayList<>(4);
    /**
     * Option values, parallel to the display names; FieldUtil.createComboField pairs values and
     * captions by index and shows the value itself where a caption is missing.
     */
    private List<String> sourceValues = new ArrayList<>(4);
    private List<String> sourceNames = new ArrayList<>(4);
    private List<MultiLangEnumBridge> mlSourceNames = new ArrayList<>(4);
    /**
     * FieldUtil's builders take matching mustInput and readOnly arguments, and readOnly there
     * locks the field in the new, edit and view states.
     */
    private boolean mustInput;
    private boolean readonly;
    private boolean accNo;
    /**
     * Boxed so an absent bound stays null; FieldUtil.setIntegerFieldApDataScope leaves that side
     * of the range open, and sets no range at all when both bounds are null.
     */
    private Integer minValueNum;
    private Integer maxValueNum;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public void setMlName(MultiLangEnumBridge mlName) {
        this.mlName = mlName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<MultiLangEnumBridge> getMlDesc() {
        return mlDesc;
    }

    public void setMlDesc(List<MultiLangEnumBridge> mlDesc) {
        this.mlDesc = mlDesc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public List<MultiLangEnumBridge> getMlDefaultValues() {
        return mlDefaultValues;
    }

    public void setMlDefaultValues(List<MultiLangEnumBridge> mlDefaultValues) {
        this.mlDefaultValues = mlDefaultValues;
    }

    public List<String> getSourceValues() {
        return sourceValues;
    }

    public void setSourceValues(List<String> sourceValues) {
        this.sourceValues = sourceValues;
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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isAccNo() {
        return accNo;
    }

    public void setAccNo(boolean accNo) {
        this.accNo = accNo;
    }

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
}

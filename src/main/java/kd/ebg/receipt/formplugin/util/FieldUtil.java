/*
 * Resolves labels from plain or multilingual sources and builds FieldAp metadata for dynamic
 * configuration fields. Each create method prepares a specific Field subtype and hands it to
 * createFieldAp, which sets the shared key, name, required flag, optional description and
 * read-only lock. The argument order differs between builders: createComboField and
 * createTextField take readOnly before mustInput, while createDynamicFieldBase and
 * createTextareaField take mustInput first.
 */
package kd.ebg.receipt.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 配置项动态字段：多语言文本的取值，以及字段、按钮元数据的构建
 */
public class FieldUtil {

    /**
     * Lock string naming the new, edit and view states; read-only fields are locked in all three.
     */
    private static final String LOCK_ALL = "new,edit,view";

    /**
     * 名称：有普通文本取普通文本，否则取多语言文本
     */
    public static String getName(MultiLangEnumBridge mlName, String name) {
        // A null or empty name with a null mlName returns that name unchanged, so the result may
        // be null or empty.
        if (StringUtils.isNotEmpty(name) || mlName == null) {
            return name;
        }
        return mlName.loadKDString();
    }

    public static String getDesc(List<MultiLangEnumBridge> mlDesc, String desc) {
        if (StringUtils.isNotEmpty(desc) || mlDesc == null || mlDesc.isEmpty()) {
            return desc;
        }
        // Multiple multilingual parts are concatenated with no separator.
        return mlDesc.stream().map(MultiLangEnumBridge::loadKDString).collect(Collectors.joining());
    }

    public static List<String> getSourceNames(List<MultiLangEnumBridge> mlSourceNames, List<String> sourceNames) {
        // A non-empty plain list wins; an empty plain list with a null mlSourceNames is returned
        // as is, and both null give null.
        if ((sourceNames != null && !sourceNames.isEmpty()) || mlSourceNames == null) {
            return sourceNames;
        }
        return mlSourceNames.stream().map(MultiLangEnumBridge::loadKDString).collect(Collectors.toList());
    }

    public static List<String> getDefaultValue(List<MultiLangEnumBridge> mlDefaultValues, List<String> defaultValues) {
        List<String> values = getSourceNames(mlDefaultValues, defaultValues);
        // Reuses the source-name rule, then replaces null with an empty list so callers never get
        // null.
        return values == null ? new ArrayList<>(1) : values;
    }

    /**
     * 下拉字段，选项值与显示名一一对应，缺少显示名时显示选项值
     */
    public static FieldAp createComboField(String name, String key, boolean readOnly, boolean mustInput, String desc,
                                           List<String> values, List<String> captions) {
        ComboField field = new ComboField();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                ComboItem item = new ComboItem();
                item.setValue(values.get(i));
                // Captions pair with values by index; with values A, B, C and only caption x, the
                // items read x, B, C.
                item.setCaption(new LocaleString(captions != null && i < captions.size() ? captions.get(i) : values.get(i)));
                field.getItems().add(item);
            }
        }
        // A null values list yields a combo with no items.
        return createFieldAp(field, name, key, mustInput, readOnly, desc);
    }

    public static FieldAp createDynamicFieldBase(String name, String key, boolean mustInput, boolean readOnly,
                                                 FieldType type, String desc) {
        // Any type other than INTEGER, including null, gives a text area.
        Field field = type == FieldType.INTEGER ? new IntegerField() : new TextAreaField();
        return createFieldAp(field, name, key, mustInput, readOnly, desc);
    }

    public static FieldAp createTextField(String name, String key, boolean readOnly, boolean mustInput, String desc,
                                          boolean isPassword) {
        TextField field = new TextField();
        field.setPassword(isPassword);
        return createFieldAp(field, name, key, mustInput, readOnly, desc);
    }

    public static FieldAp createTextareaField(String name, String key, boolean mustInput, boolean readOnly,
                                              Integer maxLength, String desc) {
        TextAreaField field = new TextAreaField();
        setFieldApMaxLength(field, maxLength);
        return createFieldAp(field, name, key, mustInput, readOnly, desc);
    }

    /**
     * 整数字段的取值范围，空值表示不限
     */
    public static void setIntegerFieldApDataScope(FieldAp fieldAp, Integer minValue, Integer maxValue) {
        // With min 1 and max null the scope string becomes [1,], and with both null the field's
        // scope is left untouched. The cast assumes fieldAp wraps an IntegerField and throws
        // otherwise.
        if (minValue == null && maxValue == null) {
            return;
        }
        ((IntegerField) fieldAp.getField()).setDataScope("[" + (minValue == null ? "" : minValue) + ","
            + (maxValue == null ? "" : maxValue) + "]");
    }

    public static void setFieldApMaxLength(TextField field, Integer maxLength) {
        // Null, zero or negative lengths leave the field's own maximum in place.
        if (maxLength != null && maxLength > 0) {
            field.setMaxLength(maxLength);
        }
    }

    /**
     * 上传按钮，标识为 btn_ 加字段标识
     */
    public static ButtonAp createButtonAp(String key) {
        ButtonAp buttonAp = new ButtonAp();
        // Key cert gives the button key btn_cert.
        buttonAp.setKey("btn_" + key);
        return buttonAp;
    }

    private static FieldAp createFieldAp(Field field, String name, String key, boolean mustInput, boolean readOnly,
                                         String desc) {
        // The Field and its FieldAp share the same key.
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        // Empty or null descriptions are left unset rather than stored as empty text.
        if (StringUtils.isNotEmpty(desc)) {
            field.setDescription(new LocaleString(desc));
        }
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setField(field);
        if (readOnly) {
            fieldAp.setLock(LOCK_ALL);
        }
        return fieldAp;
    }
}

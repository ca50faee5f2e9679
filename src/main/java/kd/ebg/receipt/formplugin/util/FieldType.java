/*
 * FieldUtil.createDynamicFieldBase builds an integer field for INTEGER and a text area for
 * anything else.
 */
package kd.ebg.receipt.formplugin.util;

/**
 * 动态字段的类型，名称与配置项的输入类型（inputType）一致
 */
public enum FieldType {
    INTEGER("integer"),
    TEXTAREA("textarea");

    private final String name;

    FieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

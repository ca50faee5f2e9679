/*
 * Names the property configuration sets; COMMON_BUSINESS is its only constant.
 */
package kd.ebg.receipt.common.framework.properties;

/**
 * 属性配置的名称
 */
public enum PropertyName {
    COMMON_BUSINESS
}

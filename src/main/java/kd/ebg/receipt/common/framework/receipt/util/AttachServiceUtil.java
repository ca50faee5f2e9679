/*
 * Reads the open platform token URLs from platform Settings, and per-tenant receipt business
 * parameters from aqap_object_properties, filtered by the current EBContext tenant.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import kd.bos.config.Settings;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 苍穹开放平台的附件上传设置（令牌地址取自设置），以及租户的回单全局业务参数（aqap_object_properties）
 */
public class AttachServiceUtil {

    public static String getAppTokenUrlCangqiong() {
        return Settings.get("cosmic.app.token.url");
    }

    public static String getAccessTokenUrlCangqiong() {
        return Settings.get("cosmic.access.token.url");
    }

    /**
     * 业务参数 cosmic_account_id，未配置时为null
     */
    public static String getCosmicAccountId() {
        String value = getBusinessConfig("cosmic_account_id");
        // Blank values count as unset and return null; other values are trimmed.
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /**
     * 业务参数 is_support_future_date：手工任务的结束日期可否为今天或以后
     */
    public static boolean isSupportFutureDate() {
        // Boolean.parseBoolean turns a missing row, a null value, or any text other than true in
        // any case into false.
        return Boolean.parseBoolean(getBusinessConfig("is_support_future_date"));
    }

    private static String getBusinessConfig(String key) {
        EBContext context = EBContext.getContext();
        // Only the first matching row is used; with no EBContext the tenant filter compares
        // against null.
        DynamicObject row = QueryServiceHelper.query("aqap_object_properties", "attr_value", new QFilter[]{
                new QFilter("object_id", "=", "common_business"),
                new QFilter("object_name", "=", "receipt"),
                new QFilter("custom_id", "=", context == null ? null : context.getCustomID()),
                new QFilter("attr_key", "=", key)}).stream().findFirst().orElse(null);
        return row == null ? null : row.getString("attr_value");
    }
}

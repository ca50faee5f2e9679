/*
 * Pairs each REST outcome with a fixed lowercase code string and a message bridge. Callers read
 * the code from getErrorCode and the message text from getErrorMsg. The text is produced by the
 * bridge on every call and is never stored in the constant as a string.
 */
package kd.ebg.receipt.formplugin.api;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public enum RestError {
    /**
     * Each code is snake_case and often differs from the constant name, for example
     * ILLEGAL_ARGUMENT maps to "illegal_arguments". Match codes through getErrorCode, not name().
     * Resource keys run RestError_0 to RestError_12 in declaration order, so a new constant needs
     * an unused key.
     */
    SUCCESS("success", new MultiLangEnumBridge("成功", "RestError_0", "ebg-receipt-formplugin")),
    BAD_REQUEST("bad_request", new MultiLangEnumBridge("请求路由不存在，或者是非法请求，拒绝处理。", "RestError_1", "ebg-receipt-formplugin")),

    ILLEGAL_ARGUMENT("illegal_arguments", new MultiLangEnumBridge("不合法的参数", "RestError_2", "ebg-receipt-formplugin")),
    LOGIN_FAIL("login_fail", new MultiLangEnumBridge("登录失败", "RestError_3", "ebg-receipt-formplugin")),
    ILLEGAL_ACTION("illegal_action", new MultiLangEnumBridge("不合法的操作", "RestError_4", "ebg-receipt-formplugin")),
    //known biz error,stand for the special err return by the api
    KNOWN_BIZ_ERROR("known_biz_error", new MultiLangEnumBridge("已知的业务异常。", "RestError_5", "ebg-receipt-formplugin")),
    //internal error ,such as runtime exception
    INTERNAL_ERROR("internal_error", new MultiLangEnumBridge("系统内部错误", "RestError_6", "ebg-receipt-formplugin")),
    TOKEN_ERROR("token_error", new MultiLangEnumBridge("token异常", "RestError_7", "ebg-receipt-formplugin")),
    SECURITY_ERROR("security_error", new MultiLangEnumBridge("认证授权异常", "RestError_8", "ebg-receipt-formplugin")),
    PERMISSION_DENY("permission_deny", new MultiLangEnumBridge("权限不足", "RestError_9", "ebg-receipt-formplugin")),
    LOGIN_ERROR("login_error", new MultiLangEnumBridge("认证失败", "RestError_10", "ebg-receipt-formplugin")),
    JWT_ERROR("jwt_error", new MultiLangEnumBridge("凭证解析异常", "RestError_11", "ebg-receipt-formplugin")),
    VERIFY_CODE_ABSENT("verify_code_absent", new MultiLangEnumBridge("未找到验证码", "RestError_12", "ebg-receipt-formplugin")),
    /**
     * This lone semicolon ends the constant list, so new constants go above it.
     */
    ;

    private String errorCode;
    private MultiLangEnumBridge errorMsg;

    RestError(String errorCode, MultiLangEnumBridge errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Calls loadKDString on each request instead of caching the result.
     */
    public String getErrorMsg() {
        return errorMsg.loadKDString();
    }

}

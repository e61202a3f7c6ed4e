/*
 * Holds the login ErrorCode constants, each code prefixed with login.; most messages are looked up
 * through Resources while the class initializes, and the rest are a bare %s so the caller supplies
 * the whole text.
 */
package kd.bos.exception;

import kd.bos.bundle.Resources;

/**
 * 和登录相关的错误码
 *
 */
public class LoginErrorCode {

    private static final String LOGIN_ERROR_CODE_PREFIX = "login.";

    public static final String BOS_EXCEPTION = "bos-exception";

    /**
     * Prefixes the code, so systemError becomes login.systemError; the message is stored as given,
     * already resolved.
     */
    private static final ErrorCode loginErr(String errorCode, String message) {
        return new ErrorCode(LOGIN_ERROR_CODE_PREFIX + errorCode, message);
    }

    /**
     * Unlike the two-argument form, hands the resource project and key to ErrorCode.of instead of
     * resolving the text here.
     */
    private static ErrorCode loginErr(String errorCode, String project, String key, String desc) {
        return ErrorCode.of(LOGIN_ERROR_CODE_PREFIX+errorCode, project, key, desc);
    }

    private LoginErrorCode() {
    }

    /**
     * 内部系统错误
     */
    public static final ErrorCode systemError = loginErr(
            "systemError",
            Resources.get(BOS_EXCEPTION, "LoginErrorCode_0", "系统内部异常。"));

    /**
     * 未发现登录插件
     */
    public static final ErrorCode loginPluginNotFound = loginErr(
            "loginPluginNotFound",
            Resources.get(BOS_EXCEPTION, "LoginErrorCode_1", "未发现登录插件: %s"));

    /**
     * 配置不存在
     */
    public static final ErrorCode loginConfigMissingKey = loginErr(
            "loginConfigKeyMissing",
            Resources.get(BOS_EXCEPTION, "LoginErrorCode_2", "配置中心未配置对应Key: %s"));

    /**
     * 配置错误
     */
    public static final ErrorCode loginConfigWrongValue = loginErr(
            "loginConfigWrongValue",
            Resources.get(BOS_EXCEPTION, "LoginErrorCode_3", "配置中心对应Key-Value错误: %s"));

    /**
     * The whole message is the single format argument, so unless the provider supplies other text,
     * formatErrorMessage returns the caller's text unchanged; the two codes below work the same
     * way.
     */
    public static final ErrorCode loginMCServerFailed = loginErr(
            "loginMCServerFailed",
            "%s");

    /**
     * 登录业务处理异常
     */
    public static final ErrorCode loginBizException = loginErr(
            "loginBizException",
            "%s");
    /**
     * 帐号异常
     */
    public static final ErrorCode loginWrongAccountException = loginErr(
            "loginWrongAccountException",
            "%s");

}

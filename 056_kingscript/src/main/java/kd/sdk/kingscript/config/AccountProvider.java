/*
 * Supplies the current request's account ID through the provider held in Env, which by default
 * reports SHARED.
 */
package kd.sdk.kingscript.config;

/**
 * @Description 用于动态获取当前请求的账套ID
 */
public interface AccountProvider {

    String SHARED = "ACCOUNT_SHARED";

    static AccountProvider get() {
        return Env.accountProvider;
    }

    /**
     * 当前帐套ID(用于区分租户), 默认是完全共享
     */
    String getAccountId();

}

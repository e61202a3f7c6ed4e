/*
 * Body of a third-party login request. It holds the client key, the client's token and a free-form
 * auth map that this class does not interpret.
 */
package kd.bos.eye.api.sso;

import java.util.Map;

/** 第三方联登请求 */
public class SsoRequeset {
    private String client;
    private String token;
    /**
     * Untyped map, so any JSON object shape is accepted; reading its entries is left to callers.
     */
    private Map<String, Object> auth;

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, Object> getAuth() {
        return auth;
    }

    public void setAuth(Map<String, Object> auth) {
        this.auth = auth;
    }
}

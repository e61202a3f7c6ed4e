/*
 * Immutable holder for one third-party login request. All values are fixed by the constructor, and
 * isComplete() tells callers whether the required ones are present.
 */
package kd.bos.eye.api.thirdauth;

import kd.bos.util.StringUtils;

/**
 * 第三方登录请求: 用户、用户组、来源、Token、上下文
 */
public class AuthRequestInfo {
    private final String user;
    private final String role;
    private final String source;
    private final String token;
    private final String context;

    public AuthRequestInfo(String user, String role, String source, String token, String context) {
        this.user = user;
        this.role = role;
        this.source = source;
        this.token = token;
        this.context = context;
    }

    /**
     * 用户、来源和 Token 必须有; 用户组和上下文可以为空
     */
    public boolean isComplete() {
        // isNotEmpty rejects both null and "", so a blank user, source or token makes the request
        // incomplete.
        return StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(source) && StringUtils.isNotEmpty(token);
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }

    public String getContext() {
        return context;
    }
}

/*
 * Query condition plus the caller's Auth_Token. MetricQueryHandler sets the token from the cookie
 * before querying, and it is null when no cookie carries one.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import kd.bos.eye.spi.QueryCondition;

/**
 * Unified metrics query with the caller's token (for the ops platform's metric API).
 */
public class TokenQueryCondition extends QueryCondition {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

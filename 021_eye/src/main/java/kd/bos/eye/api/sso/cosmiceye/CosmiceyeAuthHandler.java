/*
 * Serves a login check on the JDK HTTP server. It takes a token from the auth cookie or from the
 * "token" query parameter and normalizes it with CosmiceyeAuth.formatLocalToken. It accepts the
 * token only if SessionStore already holds that normalized value. On success it sets the auth
 * cookie and replies with cluster and runtime settings plus a CSRF header; otherwise it replies
 * with code "1". Every reply, success or error, is written by writeJson with HTTP 202.
 */
package kd.bos.eye.api.sso.cosmiceye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.thirdauth.AuthResponseInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 星际眼登录鉴权类
 *
 */
public class CosmiceyeAuthHandler implements HttpHandler {

    private final Log logger = LogFactory.getLog(CosmiceyeAuthHandler.class);

    /**
     * A single shared handler; it keeps no per-request fields, so one object can serve every
     * exchange.
     */
    public static final CosmiceyeAuthHandler instance = new CosmiceyeAuthHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        AuthResponseInfo response = new AuthResponseInfo();
        String token = "";
        String paramsToken = params.get("token");
        String cookieToken = EyeAuther.getToken(exchange);

        if (StringUtils.isNotEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)) { // cookie里有token，url上也有token
            // A prefix match keeps the cookie: cookie "abc123" with param "abc" keeps "abc123",
            // while cookie "xyz" with param "abc" switches to "abc".
            if (cookieToken.startsWith(paramsToken)) {
                // 单点
                token = cookieToken;
            } else {
                // 从第三方跳过来
                token = paramsToken;
            }
        } else if (StringUtils.isNotEmpty(cookieToken) && StringUtils.isEmpty(paramsToken)) { // cookie里有token，url上没有token
            // 单点
            token = cookieToken;
        } else if (StringUtils.isEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)) { // cookie里没有token，url上有token
            // 从第三方跳过来
            token = paramsToken;
        }

        // When neither the cookie nor the query holds a token, it stays "" and the request ends
        // here, before any session lookup.
        if (StringUtils.isEmpty(token)) {
            sendParamsError(response, exchange);
            return;
        }
        // The session lookup and the cookie set below both use this formatted value, not the raw
        // token.
        token = CosmiceyeAuth.get().formatLocalToken(token);

        //校验token是否在小字典中
        if (!SessionStore.get().exists(token)) {
            sendCheckError(response, exchange);
            return;
        }

        // Path "/" makes the browser send the cookie for every path on this server.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + token + ";path=/");
        success(exchange, token);
    }

    private void sendParamsError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_0", "参数错误"));
        String str = JSONUtils.toString(response);
        writeJson(str, exchange, null);
    }

    private void sendCheckError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_2", "Token校验失败"));
        String str = JSONUtils.toString(response);
        writeJson(str, exchange, null);
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so Chinese messages are
     * sized correctly. The CSRF header is added only for a non-empty token, so the error replies,
     * which pass null, carry none.
     */
    protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if(StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }
        // All replies use 202, so clients must read the JSON code field to tell success from
        // failure.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void success(HttpExchange exchange, String token) throws IOException {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        Map<String,Object> data = new HashMap<>();
        data.put("clusterName", Instance.getClusterName());
        // Integer.getInteger yields null when EYE_HTTP_PORT is unset or not an integer, and that
        // null is put in the map.
        data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
        // An unset property reports "nothing"; the value is lowercased so "Hystrix" and "hystrix"
        // look the same to clients.
        data.put("circuitbreaker", System.getProperty("circuitbreaker.type","nothing").toLowerCase());
        data.put("traceType", System.getProperty("gov.trace.reporter.type","sword").toLowerCase());
        apiResponse.setCode(0);
        apiResponse.setData(data);
        apiResponse.setMsg("success");
        String str = JSONUtils.toString(apiResponse);
        writeJson(str, exchange, token);
    }


}

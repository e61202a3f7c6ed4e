/*
 * Calls the external ops platform. A single shared instance holds one HttpClient that every call
 * reuses. Local session tokens are the platform token plus a suffix: formatLocalToken adds it and
 * remoteToken strips it before sending. Callers may therefore pass either form. Every public
 * method goes through call(), which posts a JSON body and parses the reply into the requested
 * type, returning null on any failure.
 */
package kd.bos.eye.api.sso.cosmiceye;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 运维平台(外部单点登录服务)的客户端。平台地址为设置 monitor.cosmiceye.url; 每个调用以 JSON POST 到
 * 地址下的接口, 运维平台的 token 放在请求头 token 中, 返回 {errcode, description, data}。
 * 请求失败(未配置地址、网络异常、非 200)时返回 null。
 */
public class CosmiceyeAuth {

    private static final Log logger = LogFactory.getLog(CosmiceyeAuth.class);
    private static final String URL_KEY = "monitor.cosmiceye.url";
    /** 本地会话令牌 = 运维平台令牌 + 后缀 */
    private static final String LOCAL_TOKEN_SUFFIX = "_cosmiceye";

    /**
     * Eager singleton, so the one client and its connection pool are shared by all callers.
     */
    private static final CosmiceyeAuth instance = new CosmiceyeAuth();

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public static CosmiceyeAuth get() {
        return instance;
    }

    /**
     * 运维平台令牌对应的本地会话令牌; 已是本地令牌时原样返回
     */
    public String formatLocalToken(String token) {
        // A null token passes through, and adding the suffix twice is avoided. For example, "abc"
        // becomes "abc_cosmiceye", and "abc_cosmiceye" stays as it is.
        if (token == null || token.endsWith(LOCAL_TOKEN_SUFFIX)) {
            return token;
        }
        return token + LOCAL_TOKEN_SUFFIX;
    }

    private String remoteToken(String token) {
        // Reverses formatLocalToken: "abc_cosmiceye" becomes "abc"; a token without the suffix is
        // sent unchanged.
        if (token != null && token.endsWith(LOCAL_TOKEN_SUFFIX)) {
            return token.substring(0, token.length() - LOCAL_TOKEN_SUFFIX.length());
        }
        return token;
    }

    public CosmiceyeResponse auth(String token) {
        // An empty map is posted as the JSON body "{}".
        return call("/auth", token, new HashMap<>(), CosmiceyeResponse.class);
    }

    public CosmiceyeResponse getpermissions(String token) {
        return call("/permissions", token, new HashMap<>(), CosmiceyeResponse.class);
    }

    public CosmiceyeResponse checkpermission(String token, String permission) {
        Map<String, String> body = new HashMap<>(1);
        body.put("permission", permission);
        return call("/checkpermission", token, body, CosmiceyeResponse.class);
    }

    public CosmiceyeResponse middlewareList(String token) {
        return call("/middlewares", token, new HashMap<>(), CosmiceyeResponse.class);
    }

    public CosmiceyeResponse dbList(String token) {
        return call("/dbs", token, new HashMap<>(), CosmiceyeResponse.class);
    }

    public CommonResponse promqlQueryRaw(String token, Map<String, String> data) {
        // Parsed into CommonResponse because the query result data need not be an object, which
        // CosmiceyeResponse requires.
        return call("/promql/query", token, data, CommonResponse.class);
    }

    public CommonResponse promqlQueryRange(String token, Map<String, String> data) {
        return call("/promql/query_range", token, data, CommonResponse.class);
    }

    private <T> T call(String api, String token, Map<String, String> body, Class<T> type) {
        // Read on every call, so changing the property needs no restart. The API path is appended
        // directly, so the base URL should not end in a slash.
        String url = System.getProperty(URL_KEY);
        if (StringUtils.isEmpty(url)) {
            logger.error("cosmiceye request " + api + " failed: " + URL_KEY + " is not set");
            return null;
        }
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url + api))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8));
            String remote = remoteToken(token);
            // With a null token, the request is sent without a token header.
            if (remote != null) {
                builder.header("token", remote);
            }
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status other than 200 is logged and returns null; the body is not read.
            if (response.statusCode() != 200) {
                logger.error("cosmiceye request " + api + " failed, status " + response.statusCode());
                return null;
            }
            // A body that is not valid JSON for the type throws here and ends in the catch as
            // null.
            return JSON.parseObject(response.body(), type);
        } catch (Exception e) {
            logger.error("cosmiceye request " + api + " failed", e);
            return null;
        }
    }
}

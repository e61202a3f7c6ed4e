/*
 * Serves a monitoring login endpoint. A caller with a valid session gets cluster runtime settings
 * back. Any other caller is admitted when an external system vouches for it. For that path, handle
 * reads the user, role, source, token and context parameters, chooses a token-check plugin from a
 * system property keyed by source, and runs it. Every failure writes a JSON reply with code "1"
 * and closes the exchange. Success stores a session under the token, sets that token as a cookie
 * and redirects to the front-end page, so each branch must return right after writing.
 */
package kd.bos.eye.api.thirdauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.auth.third.DefaultTokenCheckPlugin;
import kd.bos.eye.auth.third.TokenCheckPlugin;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 第三方登陆接口
 */
public class ThirdAuthHandler implements HttpHandler {

    private final Log logger = LogFactory.getLog(ThirdAuthHandler.class);

    /**
     * The handler keeps no per-request fields, so this single shared instance can serve all
     * requests.
     */
    public static final ThirdAuthHandler instance = new ThirdAuthHandler();

    private static final String HOME_URL = "/monitor/eye/#/thirdAuth";
    /**
     * Property keys are built from this prefix and the source. For source "crm", the plugin class
     * name is read from monitor.auth.plugin.crm and the default plugin's endpoint from
     * monitor.auth.plugin.crm.url.
     */
    private static final String PLUGIN_PREFIX = "monitor.auth.plugin";
    private static final String URL_SUFFIX = "url";
    /**
     * This value selects the built-in DefaultTokenCheckPlugin, and it is also used when the source
     * has no plugin property.
     */
    private static final String DEFAULT_PLUGIN = "default";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A request that already passes EyeAuther.check skips login entirely and gets runtime
        // info, with a CSRF header derived from its current token.
        if (EyeAuther.check(exchange)) {
            ApiResponse<Object> apiResponse = new ApiResponse<>();
            Map<String, Object> data = new HashMap<>();
            data.put("clusterName", Instance.getClusterName());
            // Integer.getInteger yields null when EYE_HTTP_PORT is unset or not an integer, so
            // webPort can serialize as null.
            data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
            // The defaults keep toLowerCase from failing when these properties are absent.
            data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "nothing").toLowerCase());
            data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
            apiResponse.setCode(0);
            apiResponse.setData(data);
            apiResponse.setMsg("success");
            String json = JSONUtils.toString(apiResponse);
            writeJson(json, exchange, EyeAuther.getToken(exchange));
            return;
        }
        Map<String, String> params =  ExchangeVueUtils.parseParameters(exchange);
        AuthResponseInfo response = new AuthResponseInfo();
        // 从request中获取用户、用户组、来源、Token、上下文
        AuthRequestInfo request = new AuthRequestInfo(params.get("user"),params.get("role"),params.get("source"),params.get("token"),params.get("context"));
        // 参数校验
        if (!request.isComplete()) {
            sendParamsError(response,exchange);
            return;
        }

        // 调用校验插件
        String plugin = System.getProperty(PLUGIN_PREFIX + "." + request.getSource(), DEFAULT_PLUGIN);
        // The match is exact, so any other value is treated as a fully qualified class name to
        // load.
        if (plugin.equals(DEFAULT_PLUGIN)) {
            // 使用默认校验插件
            String authUrl = System.getProperty(PLUGIN_PREFIX + "." + request.getSource() + "." + URL_SUFFIX);
            // The URL is only tested for presence here. The default plugin receives the raw
            // parameter map, not this value.
            if (authUrl == null) {
                sendAuthUrlError(response, exchange);
                return;
            }
            TokenCheckPlugin tokenCheckPlugin = new DefaultTokenCheckPlugin();
            if (!tokenCheckPlugin.check(params)) {
                sendCheckError(response,exchange);
                return;
            }
        } else {
            // 使用自定义校验插件
            Class<?> tokenCheckPlugin;
            try {
                // The class must be visible to this class's loader. A load failure ends the
                // request with the exception text in the reply.
                tokenCheckPlugin = Class.forName(plugin);
            } catch (ClassNotFoundException e) {
                sendClassNotFoundError(response,exchange,e);
                return;
            }
            // A false result covers both a rejected token and any reflection failure inside
            // checkByThridPlugin.
            if (!checkByThridPlugin(tokenCheckPlugin,params)) {
                sendCheckError(response,exchange);
                return;
            }
        }

        success(exchange,request);

    }

    private void sendParamsError(AuthResponseInfo response,HttpExchange exchange) throws IOException {
        // 在返回的Json数据中封装参数错误提示
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_0", "\u53c2\u6570\u9519\u8bef"));
        String json =  JSONUtils.toString(response);
        // 关闭会话
        writeJson(json,exchange,null);
    }
    private void sendAuthUrlError(AuthResponseInfo response,HttpExchange exchange) throws IOException {
        // 在返回的Json数据中封装提示：Token校验的HTTP接口未配置
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_1", "Token\u6821\u9a8c\u7684HTTP\u63a5\u53e3\u672a\u914d\u7f6e"));
        String json = JSONUtils.toString(response);
        // 关闭会话
        writeJson(json,exchange,null);
    }

    private void sendCheckError(AuthResponseInfo response,HttpExchange exchange) throws IOException {
        // 在返回的Json数据中封装Token校验失败提示
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_2", "Token\u6821\u9a8c\u5931\u8d25"));
        String json = JSONUtils.toString(response);
        // 关闭会话
        writeJson(json,exchange,null);
    }

    private void sendClassNotFoundError(AuthResponseInfo response,HttpExchange exchange,Exception e) throws IOException {
        // 在返回的Json数据中封装数据，提示用户检查校验插件
        response.setCode("1");
        response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_3", "\u6821\u9a8c\u63d2\u4ef6\u4e0d\u5b58\u5728") + "Eeception: " + e);
        String json = JSONUtils.toString(response);
        // 关闭会话
        writeJson(json,exchange,null);
    }

    /**
     * Looks up a public check(Map) method and calls it on a new instance made through the no-arg
     * constructor on every call. The class only needs that method signature, not the
     * TokenCheckPlugin type. Any exception, including a missing method, a constructor failure, a
     * non-Boolean result or a null result failing to unbox, is logged and counts as a failed
     * check.
     */
    private boolean checkByThridPlugin(Class<?> tokenCheckPlugin, Map<String, String> params) {
        boolean isSucceed = false;
        try {
            // 获取校验方法
            Method checkMethod = tokenCheckPlugin.getMethod("check", new Class[]{Map.class});
            // 通过反射对第三方进行校验
            isSucceed = (Boolean)(checkMethod.invoke(tokenCheckPlugin.newInstance(), params));
        } catch (Exception e) {
            logger.error("Method invoke is fialed.",e);
        }
        return isSucceed;
    }

    /**
     * The length is the UTF-8 byte count, not the string length, so multibyte messages are sized
     * correctly. Headers must be set before sendResponseHeaders. Error replies pass a null token,
     * so they carry no CSRF header. Every reply uses status 202, so clients read the code field.
     */
    protected void writeJson(String json, HttpExchange exchange, String token) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(token))
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }


    /**
     * The session is written before the cookie and redirect, so the next request carrying the
     * cookie can find it. The cookie value is the external token itself, which is also the session
     * key.
     */
    private void success(HttpExchange exchange,AuthRequestInfo request) throws IOException {
        writeSession(request);
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + request.getToken() + ";path=/");
        // Leading slashes, backslashes and whitespace are stripped. For example, "/app" becomes
        // "app", giving "/app/monitor/eye/#/thirdAuth", while a null or empty context redirects to
        // HOME_URL alone.
        String context = request.getContext() == null ? null : request.getContext().replaceFirst("^[/\\\\\\s]+", "");
        String baseUrl = StringUtils.isEmpty(context) ? "" : "/" + context;
        ExchangeVueUtils.redirect(exchange, baseUrl + HOME_URL);
    }

    private void writeSession(AuthRequestInfo request) {
        Map<String, String> info = new HashMap<>();
        // A new random 32-character CSRF token is made for each login and kept in the session map.
        String csrfToken = StringUtils.randomWord(32);
        info.put("user", request.getUser());
        info.put("role", request.getRole());
        info.put("source", request.getSource());
        info.put("token", request.getToken());
        info.put("monitor-csrf-token", csrfToken);
        info.put("logintype", "ierp");
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");
        // The entry is keyed by the external token, the same value success places in the cookie.
        SessionStore.get().store(request.getToken(), info);
    }

}

/*
 * Signs the console into a configured PMM server and hands that session to the browser. It reads
 * the URL, user and encoded password from the config store. It posts them as JSON to PMM's
 * /graph/login. On HTTP 200 it copies PMM's Set-Cookie headers onto this exchange's response and
 * returns the base URL as data. Code 0 means success, 1 means not configured or refused by PMM,
 * and -1 means an exception. The JSON answer is always written after the try block.
 */
package kd.bos.eye.api.pmm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 登录 PMM: 用参数配置中的 monitor.pmm.url/user/password 登录 PMM 的 /graph/login, 把 PMM 回写的 Cookie
 * 转给浏览器, 返回 PMM 地址。
 */
public class PmmLoginHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(PmmLoginHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            String url = ConfigDbHelper.getValueByKey("monitor.pmm.url");
            String user = ConfigDbHelper.getValueByKey("monitor.pmm.user");
            // The stored password is encoded, so it is decoded before use and before the emptiness
            // check.
            String password = Encrypters.decode(ConfigDbHelper.getValueByKey("monitor.pmm.password"));
            // If any of the three settings is empty, the handler answers code 1 without contacting
            // PMM.
            if (StringUtils.isEmpty(url) || StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
                response.setCode(1);
                response.setMsg("PMM is not configured");
            } else {
                // Removes one trailing slash so the login path joins cleanly. A URL ending in one
                // slash loses it; one ending in two slashes keeps one.
                url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                Map<String, String> body = new HashMap<>(2);
                body.put("user", user);
                body.put("password", password);
                HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/graph/login"))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8))
                        .build();
                // A new client is built on every call. It allows 5 seconds to connect, and the
                // request itself times out after 10 seconds.
                HttpResponse<String> pmm = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                if (pmm.statusCode() == 200) {
                    // Every Set-Cookie value is copied as a separate header, so the browser
                    // receives PMM's session cookies.
                    for (String cookie : pmm.headers().allValues("Set-Cookie")) {
                        exchange.getResponseHeaders().add("Set-Cookie", cookie);
                    }
                    response.setCode(0);
                    response.setMsg("success");
                    // The normalized URL, without a trailing slash, is what the browser is given
                    // to open.
                    response.setData(url);
                } else {
                    response.setCode(1);
                    response.setMsg("PMM login failed, status " + pmm.statusCode());
                }
            }
        } catch (Exception e) {
            // Timeouts, connection errors and decode failures all end here as code -1 with the
            // exception message.
            log.error("pmm login error", e);
            response.setCode(-1);
            response.setMsg("pmm login exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}

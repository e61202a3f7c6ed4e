/*
 * Reads the UTF-8 JSON body, authenticates, picks the check through HealthCheckConfig, and writes
 * exactly one JSON reply after the try block. Any exception while parsing or checking becomes a
 * 400 carrying the exception's message.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * /healthcheck/v1: runs the health check of the JSON body ({"auth": {"username", "password"},
 * "type": "service", "params": {"instanceId" | "appNames"}}), called by nodes and probes with the
 * health-check login of HealthCheckConfig (the password Encrypters-encoded or plain) instead of a
 * console session. The answer is the list of results, or the one result of this node when the body
 * names an instanceId (the form a node's remote check reads back); 401 for a wrong login, 400 for a
 * body or type that can't be checked.
 */
public class ClusterHealthCheckHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            String text = IOUtils.toString(in, StandardCharsets.UTF_8);
            // An empty body becomes an empty request, which has no auth and so gets 401 rather
            // than a parse error.
            JSONObject request = StringUtils.isEmpty(text) ? new JSONObject() : JSON.parseObject(text);
            // params is filled before getHealthCheck, so the executor (which receives the whole
            // request) and the instanceId lookup below can read it without a null check.
            if (request.getJSONObject("params") == null) {
                request.put("params", new JSONObject());
            }
            JSONObject auth = request.getJSONObject("auth");
            HealthCheck healthCheck = HealthCheckConfig.getHealthCheck(request);
            // The caller's password is decoded first, so checkAuth compares plain text on both
            // sides.
            if (auth == null || !HealthCheckConfig.checkAuth(auth.getString("username"), Encrypters.decode(auth.getString("password")))) {
                status = 401;
                body = "{\"status\":\"error\",\"msg\":\"access denied\"}";
            } else if (healthCheck == null) {
                status = 400;
                body = "{\"status\":\"error\",\"msg\":\"unknown type\"}";
            } else {
                List<CheckResult> results = healthCheck.check();
                boolean one = StringUtils.isNotEmpty(request.getJSONObject("params").getString("instanceId"));
                // Example: params {instanceId: x} with exactly one result sends a bare object;
                // zero or several results, or no instanceId, send the list.
                body = JSON.toJSONString(one && results.size() == 1 ? results.get(0) : results);
            }
        } catch (Exception e) {
            status = 400;
            JSONObject error = new JSONObject();
            error.put("status", CheckResult.ERROR);
            error.put("msg", e.getMessage());
            body = error.toJSONString();
        }
        AbstractHttpHandler.write(body, "application/json;charset=UTF-8", status, exchange);
    }
}

/*
 * Turns a POST body into a service-type health-check request and returns the result of
 * ServiceHealthCheckExecutor.check through respond. Credentials are taken from system properties
 * on every request.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.healthcheck.spi.service.ServiceHealthCheckExecutor;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * Checks the service health of the cluster's nodes, of the apps in appNames ("a,b") or all; other
 * nodes are asked through their /healthcheck/v1 with the login of the settings (monitor.user).
 */
public class AppHealthCheckHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        JSONObject params = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
        JSONObject request = new JSONObject();
        JSONObject auth = new JSONObject();
        // These are read at request time, so changed properties apply to the next call. Unset
        // properties put null into auth.
        auth.put("username", System.getProperty("monitor.user"));
        auth.put("password", System.getProperty("monitor.password"));
        request.put("auth", auth);
        request.put("type", "service");
        // An empty or unparsable body becomes empty params rather than null, so the executor
        // always receives an object.
        request.put("params", params == null ? new JSONObject() : params);
        respond(exchange, () -> new ServiceHealthCheckExecutor(request).check());
    }
}

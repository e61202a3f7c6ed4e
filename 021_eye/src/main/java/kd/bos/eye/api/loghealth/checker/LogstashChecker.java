/*
 * Checks the Logstash stage of the log chain over its HTTP monitoring API. sample fetches the
 * pipeline statistics, and check adds up the events every pipeline took in and put out and rates
 * the gap. Connection and HTTP failures reach check as IOException and mean SHUTDOWN. A missing
 * URL throws IllegalConfigException to the caller.
 */
package kd.bos.eye.api.loghealth.checker;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.result.CheckResult;
import kd.bos.eye.api.loghealth.entity.status.LogstashStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

/**
 * Logstash through its monitoring API: it answers, and its pipelines pass on what they take in.
 */
public class LogstashChecker {

    /** events taken in and not yet put out above which Logstash counts as backlogged */
    static final long BACKLOG = 10000;

    public static CheckResult check(LogConfig config) throws IllegalConfigException {
        JSONObject stats;
        try {
            stats = sample(config);
        } catch (IOException e) {
            return new CheckResult(LogstashStatus.SHUTDOWN, LogstashStatus.SHUTDOWN.getDesc(), e.getMessage());
        }
        long in = 0;
        long out = 0;
        // Missing pipelines or events objects add nothing, so a node without pipelines gives in 0.
        JSONObject pipelines = stats.getJSONObject("pipelines");
        if (pipelines != null) {
            for (String name : pipelines.keySet()) {
                JSONObject events = pipelines.getJSONObject(name).getJSONObject("events");
                if (events != null) {
                    in += events.getLongValue("in");
                    out += events.getLongValue("out");
                }
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("in", in);
        data.put("out", out);
        // in 0 gives UNKNOWN. Otherwise in 50000 and out 38000 leave 12000 pending, above BACKLOG,
        // so the status is BACKLOG; 10000 or fewer pending is FINE.
        LogstashStatus status = in == 0 ? LogstashStatus.UNKNOWN : in - out > BACKLOG ? LogstashStatus.BACKLOG : LogstashStatus.FINE;
        return new CheckResult(status, status.getDesc(), data);
    }

    /** The pipelines' statistics (/_node/stats/pipelines). */
    public static JSONObject sample(LogConfig config) throws IllegalConfigException, IOException {
        LogConfig.LogstashConfig logstash = config.getLogstashConfig();
        if (logstash == null || StringUtils.isEmpty(logstash.getUrl())) {
            throw new IllegalConfigException("log.config.logstashConfig", null);
        }
        // Both the connection and the whole request are limited to five seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(logstash.getUrl() + "/_node/stats/pipelines"))
                .timeout(Duration.ofSeconds(5));
        if (StringUtils.isNotEmpty(logstash.getUser())) {
            // Basic authentication is sent only when a user is set: user:password in UTF-8, Base64
            // encoded.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (logstash.getUser() + ":" + logstash.getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
                    .send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is treated like an unreachable Logstash.
            if (response.statusCode() != 200) {
                throw new IOException("logstash answered " + response.statusCode());
            }
            return JSON.parseObject(response.body());
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}

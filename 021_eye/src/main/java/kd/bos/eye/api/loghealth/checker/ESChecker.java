/*
 * Checks the Elasticsearch end of the log chain. valid takes the cluster settings out of
 * LogConfig, and check asks the cluster for its info and then measures delay. logging rates delay
 * alone, and sample returns the newest entries. delay compares the single entry with the latest
 * time field against the local clock, so both checks depend on entries carrying a time that
 * parses.
 */
package kd.bos.eye.api.loghealth.checker;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.result.CheckResult;
import kd.bos.eye.api.loghealth.entity.status.ESStatus;
import kd.bos.eye.api.loghealth.entity.status.LoggingStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * The log index on Elasticsearch: the cluster answers, and how old its newest log entry is.
 */
public class ESChecker {

    /**
     * The search body for the %d newest entries by time over all documents: size 1 for delay,
     * count for sample.
     */
    private static final String NEWEST = "{\"size\":%d,\"sort\":[{\"time\":{\"order\":\"desc\"}}],\"query\":{\"match_all\":{}}}";

    public static CheckResult check(LogConfig config) throws IllegalConfigException {
        LogConfig.LogEsConfig es = valid(config);
        try (RestClient client = LogQueryUtils.client(es)) {
            String info = EntityUtils.toString(client.performRequest(new Request("GET", "/")).getEntity());
            Map<String, Object> data = new HashMap<>(4);
            data.put("cluster", com.alibaba.fastjson.JSON.parseObject(info));
            Long delay = delay(es);
            data.put("delay", delay);
            // An answering cluster is FINE only when its newest entry is under an hour old; no
            // entries, or an older one, give UNKNOWN.
            ESStatus status = delay != null && delay < Duration.ofMinutes(60).toMillis() ? ESStatus.FINE : ESStatus.UNKNOWN;
            return new CheckResult(status, status.getDesc(), data);
        } catch (IOException e) {
            // Only I/O failures mean SHUTDOWN; an incomplete config still throws
            // IllegalConfigException to the caller.
            return new CheckResult(ESStatus.SHUTDOWN, ESStatus.SHUTDOWN.getDesc(), e.getMessage());
        }
    }

    /**
     * How long ago the newest log entry was written (ms), null when there is none; the chain's
     * state by it: under 3 s success, under 60 min blocking, else (or no answer) error.
     */
    public static CheckResult logging(LogConfig config) throws IllegalConfigException {
        Long delay;
        try {
            delay = delay(valid(config));
        } catch (IOException e) {
            delay = null;
        }
        // For example, 1500 ms is SUCCESS, 120000 ms is BLOCKING, and 3600000 ms or more is ERROR,
        // as is an unreachable cluster.
        LoggingStatus status = delay == null || delay >= Duration.ofMinutes(60).toMillis() ? LoggingStatus.ERROR
                : delay < 3000 ? LoggingStatus.SUCCESS : LoggingStatus.BLOCKING;
        return new CheckResult(status, status.getMessage(), delay);
    }

    public static JSONArray sample(LogConfig config, int count) throws IllegalConfigException, IOException {
        return LogQueryUtils.jsonToDataArray(LogQueryUtils.search(valid(config), "/_search", String.format(NEWEST, count)));
    }

    private static Long delay(LogConfig.LogEsConfig es) throws IOException {
        JSONArray newest = LogQueryUtils.jsonToDataArray(LogQueryUtils.search(es, "/_search", String.format(NEWEST, 1)));
        if (newest.isEmpty() || newest.getJSONObject(0).getString("time") == null) {
            return null;
        }
        // The time text is cut to the length of TIME_PATTERN before parsing, so any characters
        // beyond that are ignored.
        LocalDateTime time = LocalDateTime.parse(newest.getJSONObject(0).getString("time").substring(0, LogQueryUtils.TIME_PATTERN.length()),
                LogQueryUtils.getDateTimeFormatter());
        // A newest entry stamped after the local clock gives 0 rather than a negative delay.
        return Math.max(0, Duration.between(time, LocalDateTime.now()).toMillis());
    }

    private static LogConfig.LogEsConfig valid(LogConfig config) throws IllegalConfigException {
        LogConfig.LogEsConfig es = config.getLogEsConfig();
        if (es == null || StringUtils.isEmpty(es.getUrl())) {
            throw new IllegalConfigException("log.config.logEsConfig", null);
        }
        // The default index is written into the config object itself, so later calls on it see
        // log* too.
        if (StringUtils.isEmpty(es.getIndex())) {
            es.setIndex("log*");
        }
        return es;
    }
}

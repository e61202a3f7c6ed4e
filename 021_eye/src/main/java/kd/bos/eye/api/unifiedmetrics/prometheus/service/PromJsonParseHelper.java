/*
 * Caches the parsed prometheus.json after first use and serves two parts of it. The funcs object
 * maps function names to PromQL templates. The metrics array is bound to UnifiedMetrics groups on
 * every getMetrics call.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.util.StringUtils;

/**
 * Reads the Prometheus metric dictionary (classpath unifiedmetrics/prometheus.json): the PromQL
 * template of each function and the metrics, grouped, with their labels.
 */
public class PromJsonParseHelper {

    public static final String PROM_JSON_PATH = "unifiedmetrics/prometheus.json";

    /** Function used when a query names none: the metric's own value. */
    public static final String DEFAULT_FUNC = "value";

    private static volatile JSONObject promJson;

    private static JSONObject get() {
        if (promJson == null) {
            promJson = DictionaryParseHelper.readJson(PROM_JSON_PATH);
        }
        return promJson;
    }

    /**
     * The PromQL template of a function, with #metric, #label, #group, #interval, #n and #convert
     * to fill in.
     */
    public static String getExpression(String func) {
        // A null or empty function falls back to "value". A name missing from funcs throws
        // KDException, so a misspelled function fails rather than running an empty expression.
        String name = StringUtils.isEmpty(func) ? DEFAULT_FUNC : func;
        String exp = get().getJSONObject("funcs").getString(name);
        if (exp == null) {
            throw new KDException(BosErrorCode.bOS, "Unknown metric function: " + name);
        }
        return exp;
    }

    public static List<UnifiedMetrics> getMetrics() {
        // Each call binds new objects, so callers can change the list without touching the cache.
        return get().getJSONArray("metrics").toJavaList(UnifiedMetrics.class);
    }
}

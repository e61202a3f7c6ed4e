/*
 * Builds PromQL strings in two ways. formatPromQL fills the placeholders #metric, #label,
 * #interval, #n, #convert and #group in a template. The create methods assemble vector or matrix
 * selectors from a metric name and a label map, and getInterval turns a time span into a range
 * duration. formatPromQL uses String.replaceAll, so each placeholder acts as a regular expression
 * and a replacement value containing $ or \ is read as a group reference or escape.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromqlArgsMedia;
import kd.bos.util.StringUtils;

/**
 * @Description: promql工具类
 */
public class PromqlHelper {

    /**
     * 正则标示
     */
    private static final String REGEX_METRIC = "#metric";
    private static final String REGEX_GROUP = "#group";
    private static final String REGEX_LABELS = "#label";
    private static final String REGEX_INTERVAL = "#interval";
    private static final String REGEX_UNIT_EXPRESSION = "#convert";
    private static final String REGEX_N = "#n";

    /**
     * by函数
     */
    private static final String AGG_BY = "by(%s)";

    public static String getInterval(long start, long end, PromTimeUnit timeUnit) {
        long interval = end - start;
        String unit = timeUnit.unit;
        long den = timeUnit.millisTo;
        // Rounds up to whole units and never returns less than 1. Example: a span of 90000 with a
        // millisTo of 60000 gives ceil(1.5) = 2, so "2" plus the unit; an end at or before start
        // gives 1.
        int range = (int) Math.ceil((double) interval / den);
        range = range <= 0 ? 1 : range;
        return range + unit;
    }

    /**
     * 替换PromQL中的相关信息
     */
    public static String formatPromQL(String template, PromqlArgsMedia property) {
        // #metric has no empty-value guard, so getMetrics must be non-null for replaceAll.
        template = template.replaceAll(REGEX_METRIC, property.getMetrics());
        Map<String, String> param = property.getLabels();
        StringBuilder params = new StringBuilder();
        if (param != null && !param.isEmpty()) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                // Labels with empty values are dropped, and each kept label becomes key="value"
                // followed by a comma. Example: {app=a, env=} gives app="a",.
                if (StringUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                params.append(entry.getKey()).append("=").append("\"").append(entry.getValue()).append("\"").append(",");
            }
        }
        template = template.replaceAll(REGEX_LABELS, params.toString());
        // #interval and #n stay in the template when their values are empty. #convert and #group
        // are always replaced, with an empty string when absent.
        if (StringUtils.isNotEmpty(property.getInterval())) {
            template = template.replaceAll(REGEX_INTERVAL, property.getInterval());
        }
        if (StringUtils.isNotEmpty(property.getTopN())) {
            template = template.replaceAll(REGEX_N, property.getTopN());
        }
        String unitExp = property.getUnitExp();
        unitExp = StringUtils.isEmpty(unitExp) ? "" : unitExp;
        template = template.replaceAll(REGEX_UNIT_EXPRESSION, unitExp);

        String group = property.getGroup();
        // Example: a group of host,app becomes by(host,app).
        group = StringUtils.isEmpty(group) ? "" : String.format(AGG_BY, group);
        template = template.replaceAll(REGEX_GROUP, group);
        return template;
    }

    /**
     * 创建Vector的PromQL
     */
    public static String createVectorPromQL(String metric, Map<String, String> param) {
        StringBuilder pql = new StringBuilder(metric);
        if (null == param || param.isEmpty()) {
            return pql.toString();
        }
        pql.append("{");

        for (Map.Entry<String, String> entry : param.entrySet()) {
            // Values are appended verbatim, so they must carry their own quotes. Example: up with
            // {job="a"} yields up{job="a",}, and a null or empty map yields just up.
            pql.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }

        pql.append("}");
        return pql.toString();
    }


    /**
     * 按照给定时间单位创建Matrix的PromQL
     */
    public static String createMatrixPromQL(String metric, Map<String, String> param, int interval, PromTimeUnit timeUnit) {

        StringBuilder pql = new StringBuilder(metric);
        if (null == param || param.isEmpty()) {
            pql.append("[").append(interval).append(timeUnit.unit).append("]");
            return pql.toString();
        }
        pql.append("{");

        for (Map.Entry<String, String> entry : param.entrySet()) {
            pql.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        pql.append("}");

        // The range suffix is added in both branches. Example: an interval of 5 appends [5, then
        // the unit, then ].
        pql.append("[").append(interval).append(timeUnit.unit).append("]");
        return pql.toString();
    }


}

/*
 * Runs each metric condition of a token query as a Prometheus instant or range query through
 * PromApiQueryDao and merges the results into one BaseChartData. Each result series gets a legend
 * built from the metric dictionary loaded through MetricSpiServiceLoaderImpl, and its values are
 * keyed by timestamp. The union of all timestamps becomes the sorted x axis, and every legend's y
 * list is aligned to it. A failing metric is logged and skipped so the others still appear; the
 * text value holds the last instant value seen.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.api.unifiedmetrics.entity.MetricDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.MetricParam;
import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.TokenQueryCondition;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnitEntity;
import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.eye.api.unifiedmetrics.helper.ValueTypeEnum;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromApiQueryDao;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromTimeUnit;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromqlHelper;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromApiArgs;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResponse;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResult;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromqlArgsMedia;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.MetricQueryService;
import kd.bos.eye.spi.MetricsCondition;
import kd.bos.eye.spi.QueryCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Description: Prom 实现的 Query Service
 */
public class PromMetricQueryService implements MetricQueryService {

    private static Log logger = LogFactory.getLog(PromMetricQueryService.class);

    private static final String DEFAULT_STEP = "1m";

    private static final String DEFAULT_INTERVAL_TIME = "1m";

    @Override
    public BaseChartData query(QueryCondition condition) {
        // The condition must be a TokenQueryCondition, or this cast throws ClassCastException. Its
        // token is forwarded to the DAO for the CosmiceyeAuth route.
        TokenQueryCondition tkCondition = (TokenQueryCondition) condition;
        long start = tkCondition.getStart();
        long end = tkCondition.getEnd();
        List<MetricsCondition> metrics = tkCondition.getMetrics();
        // 默认的查询步长 1m
        String step = DEFAULT_STEP;
        // 默认的查询区间 1m
        String intervalTime = DEFAULT_INTERVAL_TIME;
        PromApiQueryDao dao = new PromApiQueryDao();
        Set<String> timeSet = new HashSet<>();
        Map<String, Map<String, String>> resultMap = new HashMap<>(16);
        List<String> legends = new ArrayList<>(10);
        Map<String, List<Object>> yData = new HashMap<>(16);
        String singleVal = "";
        Map<String, String> legendMap = new HashMap<>(3);
        for (MetricsCondition metric : metrics) {

            // 指标id，如 dbcopy_busy_rate，存放到 legendMap 中
            String metricId = metric.getId();
            // 指标值类型
            String valueType = metric.getValueType();
            // 指标转化后单位
            String unitStr = metric.getTargetUnit();
            // 所有的指标Key-Value
            Map<String, String> paramsMap = metric.getParams();
            // Null params are treated as no labels, so the stream below always has a map to read.
            if (paramsMap == null) {
                paramsMap = new HashMap<>(6);
            }
            // 非空的指标Key-Value
            Map<String, String> nonEmptyValMap = paramsMap.entrySet().stream()
                    .filter(entry -> StringUtils.isNotEmpty(entry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // 分组维度
            List<String> nonEmptyKeys = new ArrayList<>(nonEmptyValMap.size());
            // The group is comma-separated, and its keys decide which returned labels reach the
            // legend. Example: "host,app" keeps only host and app.
            if (StringUtils.isNotEmpty(metric.getGroup())) {
                String[] arr = metric.getGroup().split(",");
                nonEmptyKeys.addAll(Arrays.asList(arr));
            }

            // 是否是范围查询
            boolean isRange = ValueTypeEnum.RANGE.valueType.equalsIgnoreCase(valueType);
            // An instant query covers the whole start..end span as one range duration (in minutes,
            // rounded up, at least 1). A range query uses a 1m window at each 1m step.
            if (!isRange) {
                // 非范围查询下，按起止时间计算查询区间
                intervalTime = PromqlHelper.getInterval(start, end, PromTimeUnit.MINUTES);
            } else {
                intervalTime = DEFAULT_INTERVAL_TIME;
            }
            //获取表达式
            PromqlArgsMedia media = new PromqlArgsMedia();
            media.setMetrics(metric.getMetric());
            media.setGroup(metric.getGroup());
            // The raw params, empty values included, are handed to the template; formatPromQL
            // drops the empty ones itself.
            media.setLabels(metric.getParams());
            media.setTopN(metric.getTop());
            try {
                String funcExp = PromJsonParseHelper.getExpression(metric.getFunc());
                // 如果前端提供了单位转化，则转化
                if (StringUtils.isNotEmpty(metric.getTargetUnit())) {
                    // The conversion expression comes from the source unit's entity for the chosen
                    // target unit and fills the #convert placeholder.
                    UnitEntity unit = DictionaryParseHelper.getUnitEntity(metric.getSourceUnit());
                    // 获取前端选择的单位转化表达式
                    media.setUnitExp(unit.getTransExpExp(metric.getTargetUnit()));
                }

                media.setInterval(intervalTime);
                // 区分查询类型 2-->自定义(页面查询) 其他-->精选看板
                boolean isCustomQuery = "2".equals(metric.getQueryType());
                // Query type "2" sends the user's own PromQL as-is. It ignores the function
                // template, interval, group and unit conversion.
                String promql = isCustomQuery ? metric.getQuery() : PromqlHelper.formatPromQL(funcExp, media);
                PromApiArgs args = new PromApiArgs();
                args.setQuery(promql);
                args.setStep(step);
                // time, start, end and step are all set, so either route receives them; only
                // isRange decides which endpoint is called.
                args.setTime(String.valueOf(end));
                args.setStart(String.valueOf(start));
                args.setEnd(String.valueOf(end));
                args.setToken(tkCondition.getToken());
                PromResponse response = isRange ? dao.queryRange(args)
                        : dao.querySingle(args);
                if ("success".equalsIgnoreCase(response.getStatus())) {
                    List<PromResult> results = response.getData().getResult();
                    // 遍历查询结果
                    for (PromResult result : results) {
                        Map<String, String> labels = result.getMetric();
                        // 无返回分组维度，手动赋值
                        if (labels == null || labels.isEmpty()) {
                            // Results without labels fall back to the non-empty request params, so
                            // the legend still shows the filter that produced them.
                            labels = nonEmptyValMap;
                        }
                        // With a group, only labels named in it are kept. Example: labels {host=a,
                        // job=x} with group host become {host=a}.
                        if(!nonEmptyKeys.isEmpty()){
                            labels = labels.entrySet().stream()
                                    .filter(entry -> nonEmptyKeys.contains(entry.getKey()))
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        }

                        String legend = jointLegend(labels, metric.getMetric(), unitStr);
                        // 添加 legendMap
                        legendMap.put(legend, metricId);
                        legends.add(legend);
                        String[][] values = result.getValues();
                        String[] value = result.getValue();
                        // 按照时间戳存放
                        Map<String, String> valueMap = new HashMap<>(16);
                        // Range results carry [timestamp, value] pairs in values; instant results
                        // carry a single pair in value.
                        if (isRange) {
                            // 范围查询，遍历结果赋值到Map中
                            for (String[] timeArray : values) {
                                // x轴的时间
                                timeSet.add(timeArray[0]);
                                valueMap.put(timeArray[0], format(timeArray[1]));
                            }
                        } else {
                            // 瞬时查询，只存放一项
                            // x轴的时间
                            timeSet.add(value[0]);
                            // 单时间轴的结果，只处理第一项
                            valueMap.put(value[0], format(value[1]));
                            // Overwritten by each instant result, so with several instant series
                            // only the last becomes the text value.
                            singleVal = format(value[1]);
                        }
                        resultMap.put(legend, valueMap);
                    }
                } else {
                    logger.warn("PromMetricQueryService#query no data back.", response.getError());
                }
            } catch (Exception e) {
                logger.error("PromMetricQueryService#query error.", e);
            }
        }

        List<String> xData = new ArrayList<>(timeSet.size());
        // Timestamps are sorted as strings, which matches numeric order only while they all have
        // the same number of digits.
        xData.addAll(timeSet);
        // 对x轴的时间进行排序
        Collections.sort(xData);

        // 对x轴的时间进行格式化
        List<String> formatXData = new ArrayList<>(xData.size());
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        xData.forEach((s) -> {
            // Long.parseLong needs whole-second strings; the seconds are scaled to milliseconds
            // and formatted in the JVM default time zone.
            formatXData.add(sdf.format(new Date(Long.parseLong(s) * 1000)));
        });
        // 填充Y轴不同指标的结果
        for (Map.Entry<String, Map<String, String>> entry : resultMap.entrySet()) {
            // 某个指标的值 其结果为按照时间顺序排列的列表
            List<Object> yMetric = new ArrayList<>(xData.size());
            // 某个指标的 时间戳->值
            Map<String, String> values = entry.getValue();
            // 时间戳从小到大排列
            for (String time : xData) {
                // values.get returns null for a timestamp this series lacks, so every y list stays
                // aligned with the x axis and gaps appear as null.
                yMetric.add(values.get(time));
            }
            yData.put(entry.getKey(), yMetric);
        }
        BaseChartData chartData = new BaseChartData();
        chartData.setLegend(legends);
        chartData.setxData(formatXData);
        chartData.setyData(yData);
        // 瞬时值
        chartData.setTextValue(singleVal);
        chartData.setLegendMap(legendMap);
        return chartData;
    }

    /**
     * Plain decimals are rounded to two places using the default locale, e.g. "3.14159" becomes
     * "3.14". Integers like "5", exponent forms and NaN pass through unchanged, and null returns
     * null.
     */
    public static String format(String val) {
        if (isDecimal(val)) {
            double number = Double.parseDouble(val);
            String formatted = String.format("%.2f", number);
            return formatted;
        }
        return val;
    }

    private static boolean isDecimal(String str) {
        if (str == null) return false;
        // 正则表达式，用于匹配十进制小数
        Pattern pattern = Pattern.compile("^-?\\d+\\.\\d+$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }


    /**
     * An empty metric yields the labels' toString, or "" when there are no labels. An unknown
     * metric yields the metric name plus unit, e.g. cpu(%). A known metric yields its dictionary
     * name and unit, followed by the labels inside braces. The dictionary is reloaded on every
     * call, so an unconfigured storage type throws here and the caller's catch drops that metric.
     */
    private static String jointLegend(Map<String, String> labels, String metric, String unit) {
        if (StringUtils.isEmpty(metric)) {
            return labels.isEmpty() ? "" : labels.toString();
        }
        String unitStr = StringUtils.isEmpty(unit) ? "" : String.format("(%s)", unit);

        MetricSpiServiceLoader loader = new MetricSpiServiceLoaderImpl();
        List<SpecificSourceMetrics> allMetrics = new ArrayList<>(16);
        List<UnifiedMetrics> all = loader.loadMetaReader().provide();
        all.forEach(u -> allMetrics.addAll(u.getMetrics()));
        // toMap throws IllegalStateException when two dictionary entries share an item, so items
        // must be unique across all sources.
        Map<String, SpecificSourceMetrics> metricMap = allMetrics.stream()
                .collect(Collectors.toMap(MetricDictionary::getItem, sourceMetric -> sourceMetric));

        SpecificSourceMetrics sourceMetrics = metricMap.get(metric);
        if (null == sourceMetrics) {
            return metric + unitStr;
        }

        String metricName = sourceMetrics.getName();
        List<MetricParam> params = sourceMetrics.getParams();
        StringBuilder builder = new StringBuilder(metricName);
        builder.append(unitStr);
        if (null == labels || labels.isEmpty() || params == null || params.size() == 0) {
            return builder.toString();
        }

        // Parameter names must be unique for the same reason. Each label is written under the
        // alias of the parameter whose name matches its key.
        Map<String, String> paramMap = params.stream().collect(Collectors.toMap(MetricParam::getName, MetricParam::getAlias));
        if (!paramMap.isEmpty()) {

            builder.append("{");

            for (Map.Entry<String, String> entry : labels.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                builder.append(paramMap.get(key)).append("=").append(val);
            }

            builder.append("}");
        }

        return builder.toString();
    }

}

/*
 * Answers a dashboard metrics request for armor data. It turns the request's start and end strings
 * and optional app and instance filters into an ArmorCondition, then picks one IQueryEsDao query
 * by the metrics code. The result goes into an ExtChartData, either as a single rounded text value
 * or as one named series of x labels and y values. Legend, x and y are always set; they are empty
 * when the metric is a single value, is unknown, or returns no rows.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;

/**
 * buildchart the data
 */
public class IAromrDataImpl implements IMetricsData {


    @Override
    public BaseChartData query(BaseQueryParameter parameter) {

        ExtChartData chartData = new ExtChartData();

        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        String metrics = parameter.getMetrics();

        // Holds the filters for whichever query runs below; its constructor already sets the
        // cluster's index prefix.
        ArmorCondition condition = new ArmorCondition();
        try {
            // A ParseException is caught and ignored, so start or end may stay unset by this
            // method while the query still runs.
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));
        } catch (ParseException e) {

        }
        Map<String, String> extensionParameter = parameter.getExtensionParameter();
        // Filters are applied only when extension parameters exist; a missing key sets that filter
        // to null.
        if (extensionParameter != null && !extensionParameter.isEmpty()) {
            String appName = extensionParameter.get(ArmorCondition.FILED_APP_NAME);
            String instanceId = extensionParameter.get(ArmorCondition.FILED_INSTANCE_ID);
            condition.setAppName(appName);
            condition.setInstanceId(instanceId);
        }


        List<String> legend = new ArrayList<>(1);
        List<String> xData = new ArrayList<>(16);
        Map<String, List<Object>> yData = new HashMap<>(1);

        // Shared by both series cases; only one case runs, so this list becomes the single y
        // series.
        List<Object> data = new ArrayList<>(16);

        IQueryEsDao dao = new IQueryEsDaoImpl();
        // A null metrics code throws NullPointerException in this switch; an unrecognised code
        // falls to default and returns empty chart data with only metrics set.
        switch (parameter.getMetrics()) {
            case ArmorCondition.QUERY_TOTAL_QPS:
                Double totalQps = dao.queryTotalRequest(condition);
                // Math.round unboxes the Double and returns a long, so 12.5 becomes "13"; a null
                // result would throw here.
                String val = String.valueOf(Math.round(totalQps));
                chartData.setText(val);
                break;
            case ArmorCondition.QUERY_AVERAGE_RT:
                List<AverageRt> rtList = dao.queryAvgRt(condition);
                // An empty list leaves legend, x and y empty and the unit unset.
                if (!rtList.isEmpty()) {
                    String leg = "平均响应时间";
                    legend.add(leg);
                    for (AverageRt rt : rtList) {
                        xData.add(rt.getTimeStr());
                        // Each point becomes a rounded long, aligned by position with its time
                        // label in xData.
                        data.add(Math.round(rt.getAverageRt()));
                    }
                    // The legend text doubles as the yData key, which ties the series to its
                    // legend entry.
                    yData.put(leg, data);
                    chartData.setUnit("ms");
                }

                break;
            case ArmorCondition.QUERY_THROUGHPUT:
                List<Throughput> throughputList = dao.queryThroughput(condition);
                if (!throughputList.isEmpty()) {
                    String leg = "吞吐量";
                    legend.add(leg);
                    for (Throughput throughput : throughputList) {
                        xData.add(throughput.getTimeStr());
                        data.add(Math.round(throughput.getThroughput()));
                    }
                    yData.put(leg, data);
                }
                break;
            case ArmorCondition.QUERY_AVERAGE_RT_VAL:
                Double avgRtVal = dao.queryAvgRtVal(condition);

                String strRtVal = String.valueOf(Math.round(avgRtVal));
                chartData.setTitle("平均响应时间（ms）");
                chartData.setText(strRtVal);
                break;
            case ArmorCondition.QUERY_THROUGHPUT_VAL:
                Double avgThroughputVal = dao.queryThroughputVal(condition);
                String strThroughputValVal = String.valueOf(Math.round(avgThroughputVal));
                chartData.setText(strThroughputValVal);
                break;
            default:
                break;
        }

        chartData.setLegend(legend);
        chartData.setxData(xData);
        chartData.setyData(yData);
        // Echoes the requested code so the caller can match the response to its request.
        chartData.setMetrics(metrics);

        return chartData;
    }
}

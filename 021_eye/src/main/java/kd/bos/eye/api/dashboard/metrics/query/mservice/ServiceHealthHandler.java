/*
 * Builds a dashboard table of health status for each service instance, using the node-health
 * metric recorded over the last 30 seconds. query fills a MetricsCondition with the optional app
 * name and instance ID and fetches matching records through IMetricsEsDaoImpl. It keeps one record
 * per distinct instance and turns it into three HTML cells: the app name, the instance ID and a
 * coloured status label from getHealthInf. Rows go into the chart's yData under keys counting up
 * from "1", with TABLE_LEND as the column headings.
 */
package kd.bos.eye.api.dashboard.metrics.query.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * <p>服务节点健康状态<p/>
 *
 */
public class ServiceHealthHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(ServiceHealthHandler.class);
    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";
    /**
     * Cell wrappers for the status label: red is used when the raw health value is 40 or more,
     * green otherwise. The word "value" in each template is replaced with the label text.
     */
    private static final String TABLE_TD_TMP_RED="<span style='color:red;'>value</span>";
    private static final String TABLE_TD_TMP_GREEN="<span style='color:green;'>value</span>";
    private static final String TABLE_TD_TMP_WARN ="<span style='color:green;'>value</span>";
    private static final String TABLE_TD_TMP_KEY = "value";

    private static final String GC_COUNT_KEY = "gcCount";
    private static final String GC_MAX_TIME_KEY ="maxTime";
    private static final String GC_AVG_TIME_KEY ="avgTime";

    private static final String  ZERO_KEY = "0";
    private static final String INSTANCE_ID_DEFAULT_KEY = "empty";
    /**
     * Column headings (service name, service instance, health status), in the same order as the
     * three cells that each row gets.
     */
    private static final List<String> TABLE_LEND = Arrays.asList("服务名", "服务实例", "健康状态");


    private static final String HEALTH_TEMPLATE = "<table style='width:100%;text-align: center;font-size:15px'>"
            +"<tr><th>实例</th><th>健康状态</th></tr>"
            +"<tr style='font-size:45px'><td style='color:#f13405;font-weight: bold'>"+INSTANCE_KEY+"<td style=health</td><td style='color:#cssColor;font-weight: bold'>health</td></tr>"
            +"</table>";

    /**
     * Tooltip span. replaceAll swaps both occurrences of "instanceId", so the title attribute and
     * the visible text show the same value; for example, app "demo" gives <span title='demo'
     * ...>demo</span>.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";


    /**
     * <pre>
     *  基本面板部件：
     *      参数：应用名称、实例标识
     * </pre>
     */
    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        // The query window covers the 30 seconds ending at the moment of the call.
        Calendar now = Calendar.getInstance();
        Date endD = now.getTime();
        now.add(Calendar.SECOND, -30);
        Date startD = now.getTime();
        ExtChartData extChartData = new ExtChartData();
        try {
            String appName = (String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);

            MetricsCondition condition = new MetricsCondition();
            // Empty filters are left unset, so the query is not narrowed by app or instance.
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.mservice.nodehealth");
            final List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.mservice.nodehealth");
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            condition.setPageSize(10000);
            condition.setStart(startD);
            condition.setEnd(endD);

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(10000);
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
            sourceBuilder.trackTotalHits(true);

            IMetricsEsDao dao = new IMetricsEsDaoImpl();
            // Because the order is reversed, the inner loop below takes, for each instance, the
            // record that the DAO returned last for it.
            List<MetricsResultData> dataList =  dao.queryMetricsRange(condition);
            Collections.reverse(dataList);

            // Each distinct instance ID gets one table row. A HashSet has no defined order, so
            // which instance gets which row key can change between calls.
            Set<String> uniSet = new HashSet<>();
            dataList.forEach(data -> uniSet.add(data.getInstanceId()));

           int i = 1;
            Map<String, List<Object>> yData = new HashMap<>(16);
            for (String instanceIdVal : uniSet) {
                List<Object> list = new ArrayList<>(16);
                // Scans for the first record of this instance. The break means only that one
                // record contributes, so each row holds exactly three cells.
                for (MetricsResultData metricsResultData :dataList ) {
                    if (!instanceIdVal.equals(metricsResultData.getInstanceId())) {
                        continue;
                    }
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY,metricsResultData.getAppName()));
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY,instanceIdVal));
                    String healthInfo = getHealthInf(metricsResultData.getVal());
                    // The colour follows the raw value, not the label: 40.0 gives "busy" in red,
                    // and 10.0 gives "healthy" in green.
                    if(metricsResultData.getVal()>=40.0){
                        list.add(TABLE_TD_TMP_RED.replace(TABLE_TD_TMP_KEY,healthInfo));
                    }else {
                        list.add(TABLE_TD_TMP_GREEN.replace(TABLE_TD_TMP_KEY,healthInfo));
                    }
                    break ;
                }
                yData.put(String.valueOf(i), list);
                i++;
            }
            extChartData.setLegend(TABLE_LEND);
            extChartData.setyData(yData);
        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }
        return extChartData;
    }



    /**
     * Maps the integer form of a health value to a label: 0 is initializing, 10 healthy, 40 busy
     * and 100 overloaded. Any other integer, such as 55, gives the error label and, being at least
     * 40, a red cell.
     */
    private  String getHealthInf(double level){
         int  intLevel = MetricsUtils.floatToInt((float)level);
         String info = "";
        switch (intLevel){
            case 0:
                info = "初始化";
                break;
            case 10:
                info ="健康";
                break;
            case 40:
                info ="繁忙";
                break;
            case 100:
                info ="过载";
                break;
            default: info ="错误";
                break;
        }
        return info;
    }
}

/*
 * Builds a text panel that sums up today's distributed-transaction counts for the dashboard. query
 * asks OverViewDao for the realtime overview figures over a one-day window in UTC+8. It then puts
 * each count into a fixed HTML table and returns that table as the panel text. On any exception it
 * logs the error and returns the object with its empty unit and no text set.
 */
package kd.bos.eye.api.dashboard.metrics.query.dtx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dtx.dao.reporter.realtime.OverViewDao;
import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DTX面板实例
 */
public class DTXMetricsHandler implements IMetricsData {
    /**
     * Sent as the reporter type of every search this handler builds.
     */
    private static final String TYPE_KEY = "realTime";

    private static final Log log = LogFactory.getLog(DTXMetricsHandler.class);

    /**
     * Formats dates to day precision only. query sets its time zone before formatting, so the
     * printed day follows the calendar's zone rather than the JVM default.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * query replaces each placeholder word (total_count, success_count, failure_count and so on)
     * with a number. No placeholder contains another, so the order of the replaceAll calls does
     * not change the result.
     */
    private static final String DTX_TEMPLATE = "<table border='1' style='width:100%;text-align:left;font-size:15px;border-color: #6fb0f347;border-collapse: collapse;'><tbody style=''><tr><td style='width:12%'>总量:</td><td colspan='3'  style='font-size: 20px;font-weight: 400;color: #409eff;'>total_count</td></tr><tr><td  style='width:12%'>成功:</td><td  style='width:25%;font-size: 20px;font-weight: 400;color: #67C23D;' >success_count</td><td  style='width:12%'>失败:</td><td  style='width:38%;font-size: 20px;font-weight: 400;color:red;'>failure_count</td></tr><tr><td style=''>回滚:</td><td style='font-size: 20px;font-weight: 400;color: #f56c6c;'>revoke_count</td><td>未修复:</td><td style='font-size: 20px;font-weight: 400;color: #d8f110;'>toRepair_count</td></tr><tr><td>自动修复:</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>autRepair_count</td><td>手动修复:</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>manualRepair_count</td></tr></tbody></table>";

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        textChartData.setUnit("");
        OverViewDao overViewDao = new OverViewDao();
        try {
            ReporterSearchParam reporterSearchParam = new ReporterSearchParam();
            reporterSearchParam.setReporterType(TYPE_KEY);

            // The window is pinned to UTC+8. A clock reading late on some day in that zone gives
            // start as that day and end as the following day, even when the JVM runs in another
            // zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            formatter.setTimeZone(calendar.getTimeZone());
            Date starDate = calendar.getTime();
            String start = formatter.format(starDate);
            calendar.add(Calendar.DATE, 1);
            Date endDate = calendar.getTime();
            String end = formatter.format(endDate);
            String[] range = new String[]{start, end};
            reporterSearchParam.setDateRange(range);
            reporterSearchParam.setType(1);
            // The remaining filters are sent as empty strings rather than left null.
            reporterSearchParam.setAccountId("");
            reporterSearchParam.setSceneId("");
            reporterSearchParam.setTenantId("");
            reporterSearchParam.setDataType("");
            reporterSearchParam.setAccountId("");
            reporterSearchParam.setXid("");

            OverViewInfo info = overViewDao.getOverViewInfo(reporterSearchParam);
            StringBuilder result = new StringBuilder();
            // replaceAll treats each placeholder as a regex. The placeholders hold only letters
            // and underscores, and the replacements are plain digits, so both match and insert
            // literally. The failure cell shows the exception count and the revoke cell shows the
            // rollback count.
            String infoText = DTX_TEMPLATE
                    .replaceAll("total_count", String.valueOf(info.getTotal()))
                    .replaceAll("success_count", String.valueOf(info.getSuccess()))
                    .replaceAll("failure_count", String.valueOf(info.getException()))
                    .replaceAll("revoke_count", String.valueOf(info.getRollback()))
                    .replaceAll("toRepair_count", String.valueOf(info.getNotRepair()))
                    .replaceAll("autRepair_count", String.valueOf(info.getAutoRepair()))
                    .replaceAll("manualRepair_count", String.valueOf(info.getManualRepair()));
            textChartData.setText(infoText);
            textChartData.setUnit("");
        } catch (Exception e) {
            // The error is only logged. The caller still receives the object created above, with
            // whatever text was set before the failure.
            log.error(e);
        }
        return textChartData;
    }
}

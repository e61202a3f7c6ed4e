/*
 * Serves the dashboard's widget list: every widget, one widget by ID, or those whose title
 * contains a keyword, answered as an ApiResponse in JSON. handle1 reads the filter from the posted
 * JSON and passes it to getWidgets. getWidgets reads the regular widgets table or, for cosmiceye
 * requests, hands off to getCosmiceyeWidgets, which reads the cosmiceye table. Both map each row
 * to a Widgets object in the order the database returns the rows.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.BaseParam;
import kd.bos.eye.api.dashboard.vo.Widgets;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class QueryWidgetsHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(QueryWidgetsHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            BaseParam param = ExchangeVueUtils.parseJsonFromPost(exchange, BaseParam.class);
            // With no posted body, both filters stay empty and every widget is returned.
            String id = "";
            String keyword = "";
            if (param != null) {
                id = param.getId();
                keyword = param.getKeyword();
            }
            List<Widgets> retList = getWidgets(id, keyword, isFromCosmiceye(exchange));
            response.setCode(0);
            response.setData(retList);
            response.setMsg("success");
        } catch (Exception e) {
            // On failure the response carries code -1 and the exception message with no data; the
            // response is written either way.
            log.error("Query widgets error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * The two tables have different columns: the regular one has tips and params, while the
     * cosmiceye one has a value type instead, so each needs its own mapping.
     */
    private List<Widgets> getWidgets(String id, String keyword, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            return getCosmiceyeWidgets(id, keyword);
        }
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,ftips,fmetrics,fparams,fused,fchartname,fcharttype,fcreated,fupdated from t_monitor_widgets";
        List<Object> paramList = new ArrayList<>(1);
        // 查询指定ID的组件
        if (StringUtils.isNotEmpty(id)) {
            // An ID takes precedence: when both an ID and a keyword are given, the keyword is
            // ignored.
            querySql = querySql + " where fid=?";
            paramList.add(id);
        } else if (StringUtils.isNotEmpty(keyword)) {
            // 模糊查询指定名称的组件
            querySql = querySql + " where ftitle like ?";
            // The keyword is wrapped for a contains match; for example, "cpu" becomes "%cpu%".
            paramList.add("%" + keyword + "%");
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Widgets> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Widgets widgets = new Widgets();
            widgets.setId(row.getString("fid"));
            widgets.setTitle(row.getString("ftitle"));
            widgets.setTips(row.getString("ftips"));
            widgets.setMetrics(row.getString("fmetrics"));
            widgets.setParams(row.getString("fparams"));
            // Only the string "1" counts as used; "0", null or any other value gives false.
            boolean used = "1".equals(row.getString("fused"));
            widgets.setUsed(used);
            widgets.setChartName(row.getString("fchartname"));
            widgets.setChartType(row.getString("fcharttype"));
            // Created and updated times are passed on as the column's string form, not parsed.
            widgets.setCreated(row.getString("fcreated"));
            widgets.setUpdated(row.getString("fupdated"));
            retList.add(widgets);
        }
        return retList;
    }

    /**
     * Uses the same filter rules as the regular table: the ID first, then the keyword, otherwise
     * all rows.
     */
    private List<Widgets> getCosmiceyeWidgets(String id, String keyword) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,fmetrics,fused,fchartname,fcharttype,fvaluetype,fcreated,fupdated from t_monitor_cosmiceye_widgets";
        List<Object> paramList = new ArrayList<>(1);
        // 查询指定ID的组件
        if (StringUtils.isNotEmpty(id)) {
            querySql = querySql + " where fid=?";
            paramList.add(id);
        } else if (StringUtils.isNotEmpty(keyword)) {
            // 模糊查询指定名称的组件
            querySql = querySql + " where ftitle like ?";
            paramList.add("%" + keyword + "%");
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Widgets> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Widgets widgets = new Widgets();
            widgets.setId(row.getString("fid"));
            widgets.setTitle(row.getString("ftitle"));
            widgets.setMetrics(row.getString("fmetrics"));
            boolean used = "1".equals(row.getString("fused"));
            widgets.setUsed(used);
            widgets.setChartName(row.getString("fchartname"));
            widgets.setChartType(row.getString("fcharttype"));
            // Only cosmiceye widgets carry a value type; tips and params stay unset here.
            widgets.setValueType(row.getString("fvaluetype"));
            widgets.setCreated(row.getString("fcreated"));
            widgets.setUpdated(row.getString("fupdated"));
            retList.add(widgets);
        }
        return retList;
    }
}

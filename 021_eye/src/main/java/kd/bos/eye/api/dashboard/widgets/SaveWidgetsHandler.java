/*
 * Saves a dashboard widget posted as JSON and answers with a JSON status. handle1 parses the body,
 * HTML-escapes the title and tips, and passes the widget to saveWidgets. saveWidgets picks one of
 * two tables depending on whether the request comes from cosmiceye, updates the row when the
 * widget has an id, and otherwise inserts a new row under a generated id. An insert whose title
 * already exists in that table is not stored; instead the response data carries isDuplicateWidget
 * "true", while the code stays 0.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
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

public class SaveWidgetsHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(SaveWidgetsHandler.class);


    @Override
    protected void handle1(HttpExchange exchange) throws IOException {

        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widgets body = ExchangeVueUtils.parseJsonFromPost(exchange, Widgets.class);
            Map<String, String> ret = new HashMap<>();
            // Title and tips are escaped before the duplicate check, so the escaped form is both
            // compared and stored. For example, "a<b" is stored as "a&lt;b".
            body.setTitle(cleanXss(body.getTitle()));
            body.setTips(cleanXss(body.getTips()));
            ret.put("isDuplicateWidget", "false");
            response.setData(ret);
            // The ret map is already set as the response data, so a duplicate flag that
            // saveWidgets writes into it is returned to the client.
            saveWidgets(body, ret, isFromCosmiceye(exchange));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Save widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }


    /**
     * Cosmiceye requests are handed off completely; the rest of this method only touches
     * t_monitor_widgets.
     */
    private void saveWidgets(Widgets widget, Map<String, String> ret, boolean isFromCosmiceye) {

        if (isFromCosmiceye) {
            saveCosmiceyeWidgets(widget, ret);
            return ;
        }

        // A non-empty id means the widget already exists, so it is updated in place; the
        // duplicate-title check runs only for new widgets.
        if (StringUtils.isNotEmpty(widget.getId())) {
            updateWidgets(widget);
        } else {
            if(isDuplicateWidgets(widget, false)) {
                ret.put("isDuplicateWidget", "true");
                return ;
            }else{
                // The id is generated only after the duplicate check passes, so a rejected save
                // does not take an id.
                widget.setId(DB.genStringId("t_monitor_widgets"));
            }

            // The insert names no columns, so these eight values must follow the table's column
            // order; the two now() calls fill the last two columns.
            List<Object> paramList = new ArrayList<>(8);
            paramList.add(widget.getId());
            paramList.add(widget.getTitle());
            paramList.add(widget.getTips());
            paramList.add(widget.getMetrics());
            paramList.add(widget.getParams());
            paramList.add(widget.isUsed());
            paramList.add(widget.getChartName());
            paramList.add(widget.getChartType());

            final String sql = "insert into t_monitor_widgets values(?,?,?,?,?,?,?,?,now(),now())";
            DBRequest dbRequest = new DBRequest();
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        }
    }

    /**
     * Binds the seven editable fields in the order of the SET clause, with the id last for the
     * WHERE clause, and refreshes fupdated. An id that matches no row changes nothing.
     */
    private void updateWidgets(Widgets widget) {
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getTitle());
        paramList.add(widget.getTips());
        paramList.add(widget.getMetrics());
        paramList.add(widget.getParams());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        paramList.add(widget.getId());

        final String updateSql = "update t_monitor_widgets set ftitle=?, ftips=?, fmetrics=?, fparams=?, fused=?, fchartname=?, fcharttype=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }


    /**
     * Uses the same insert-or-update flow against t_monitor_cosmiceye_widgets. Rows in that table
     * have no tips or params columns but do store a value type, so the tips that handle1 escapes
     * are not saved here.
     */
    private void saveCosmiceyeWidgets(Widgets widget, Map<String, String> ret) {

        if (StringUtils.isNotEmpty(widget.getId())) {
            updateCosmiceyeWidgets(widget);
        } else {
            if(isDuplicateWidgets(widget, true)) {
                ret.put("isDuplicateWidget", "true");
                return ;
            }else{
                widget.setId(DB.genStringId("t_monitor_cosmiceye_widgets"));
            }

            // There are seven bound values plus two now() columns, matching the nine-column
            // positional insert below.
            List<Object> paramList = new ArrayList<>(8);
            paramList.add(widget.getId());
            paramList.add(widget.getTitle());
            paramList.add(widget.getMetrics());
            paramList.add(widget.isUsed());
            paramList.add(widget.getChartName());
            paramList.add(widget.getChartType());
            paramList.add(widget.getValueType());

            final String sql = "insert into t_monitor_cosmiceye_widgets values(?,?,?,?,?,?,?,now(),now())";
            DBRequest dbRequest = new DBRequest();
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        }
    }

    /**
     * The fields are bound in SET-clause order with the id last; compared with updateWidgets, tips
     * and params are replaced by fvaluetype.
     */
    private void updateCosmiceyeWidgets(Widgets widget) {
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getTitle());
        paramList.add(widget.getMetrics());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        paramList.add(widget.getValueType());
        paramList.add(widget.getId());

        final String updateSql = "update t_monitor_cosmiceye_widgets set ftitle=?, fmetrics=?, fused=?, fchartname=?, fcharttype=?, fvaluetype=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }


    /**
     * The title is matched exactly in its escaped form, since handle1 escapes it before this runs.
     * Only the title is bound as a parameter; the table name comes from the fixed two-way choice.
     * Any existing row with that title counts, so the method returns true as soon as the query
     * returns a row.
     */
    public boolean isDuplicateWidgets(Widgets widgets, boolean isFromCosmiceye) {
        //查询是否已存在同名组件
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_widgets": "t_monitor_widgets";

        DBRequest dbRequest = new DBRequest();
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(widgets.getTitle());
        String sql = String.format("select ftitle from %s where ftitle=?", tableName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        return (result.size() > 0);
    }

    /**
     * Replaces characters one after another with HTML entities, so "x<y/z" becomes
     * "x&lt;y&#x2f;z"; null and empty input are returned as given. replaceAll takes a regex, but
     * each of these patterns is a single literal character.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }


}

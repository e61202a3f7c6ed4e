/*
 * Handles a dashboard delete request. It reads the dashboard id from the JSON body, refuses to
 * delete a dashboard that any relation row still points to, and otherwise removes the dashboard's
 * row. isFromCosmiceye(exchange) picks one of two table pairs, each a dashboard table plus its
 * relation table, and both helpers use that same choice. The JSON reply has code 0 and a map whose
 * isUsed entry tells the caller whether the delete was skipped.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class DeleteDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(DeleteDashboardHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<Object>();
        try {
            Dashboard param = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);
            if (param == null || StringUtils.isEmpty(param.getId())) {
                response.setCode(-1);
                response.setMsg("Fail. The parameter of id is necessary");
            } else {
                // Code 0 is set before the delete runs. If deleteDashboard throws, the catch block
                // overwrites it with -1, so a failed delete never reports success.
                response.setCode(0);
                response.setMsg("success");
                String id = param.getId();
                Map<String, String> retMap = new HashMap<String, String>(1);
                // isUsed starts as "false" and only deleteDashboard changes it, so a skipped
                // delete still returns code 0, with isUsed "true".
                retMap.put("isUsed", "false");

                deleteDashboard(id, retMap, isFromCosmiceye(exchange));
                response.setData(retMap);
            }
        } catch (Exception e) {
            log.error("Delete widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void deleteDashboard(String id, Map<String, String> retMap, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
        // A dashboard that is linked to any owner is left in place; its relation rows must be
        // removed first.
        if (isUsedDashboard(id, tableName)) {
            retMap.put("isUsed", "true");
            return;
        }
        List<Object> paramList = new ArrayList<Object>(1);
        paramList.add(id);
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("delete from %s where fid=?",
            isFromCosmiceye ? "t_monitor_cosmiceye_dashboard" : "t_monitor_dashboard");
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private boolean isUsedDashboard(String id, String tableName) {
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("select fid from %s where fdashboard=?", tableName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.singletonList(id)));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        // True as soon as one relation row has this dashboard id in fdashboard.
        return result.size() > 0;
    }
}

/*
 * Handles a dashboard request to delete a widget by ID, taking the ID from the posted JSON and
 * answering with an ApiResponse written as JSON. handle1 checks that an ID is present and calls
 * deleteWidget, which picks the cosmiceye or the regular widgets table according to the request
 * source. For regular widgets it first asks isUsedWidget whether any dashboard refers to the ID,
 * and if one does, nothing is deleted.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class DeleteWidgetsHandler extends AbstractDashboardHandler{

    private static final Log log = LogFactory.getLog(SaveWidgetsHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widgets param = ExchangeVueUtils.parseJsonFromPost(exchange, Widgets.class);
            if (param != null && StringUtils.isNotEmpty(param.getId())) {
                // Success is set before the delete runs; if the delete throws, the catch replaces
                // it with code -1 and the message. Callers must read isUsed, because a widget that
                // is still in use also gets code 0.
                response.setCode(0);
                response.setMsg("success");
                String id = param.getId();
                Map<String, String> retMap = new HashMap<>();
                retMap.put("isUsed", "false");
                deleteWidget(id, retMap, isFromCosmiceye(exchange));
                response.setData(retMap);
            } else {
                response.setCode(-1);
                response.setMsg("Fail. The parameter of id is necessary");
            }
        } catch (Exception e) {
            log.error("Delete widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Leaves retMap's isUsed at "false" when the row is deleted and sets it to "true" when a
     * dashboard still refers to the widget. Cosmiceye widgets skip this check and are deleted
     * directly.
     */
    private void deleteWidget(String id, Map<String, String> retMap, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_widgets" : "t_monitor_widgets";
        if (! isFromCosmiceye && isUsedWidget(id)) {
            retMap.put("isUsed", "true");
            return;
        }
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(id);
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("delete from %s where fid=?", tableName);
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Matches by substring on each dashboard's fwidgets text, so any dashboard whose stored text
     * contains the ID counts as a use.
     */
    private boolean isUsedWidget(String id) {
        DBRequest dbRequest = new DBRequest();
        String sql = "select fid from t_monitor_dashboard where fwidgets like ?";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add("%" + id + "%");
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }
}

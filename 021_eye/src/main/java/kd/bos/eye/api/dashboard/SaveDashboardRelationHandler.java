/*
 * Adds or removes a link between an owner and a dashboard. After checking that owner and
 * dashboardId are present, handle1 uses the body's type to either insert a relation row (type 1)
 * or delete matching rows (any other value). It works on the standard or the cosmiceye relation
 * table, as isFromCosmiceye(exchange) selects. DeleteDashboardHandler refuses to delete a
 * dashboard while any such row points to it.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SaveDashboardRelationHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(SaveDashboardRelationHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        DashboardRelation body =
            ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);

        ApiResponse<Object> response = new ApiResponse<>();
        try {
            if (body == null
                || StringUtils.isEmpty(body.getOwner())
                || StringUtils.isEmpty(body.getDashboardId())) {
                response.setCode(-1);
                response.setMsg("error: The parameter is missing");
                // Returning right after the error reply keeps the final writeJson from sending a
                // second reply.
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            boolean isFromCosmiceye = isFromCosmiceye(exchange);
            // Only type 1 inserts; 0 or any other value deletes.
            if (1 == body.getType()) {
                saveDashboardRelation(body, isFromCosmiceye);
            } else {
                deleteDashboardRelation(body.getOwner(), body.getDashboardId(), isFromCosmiceye);
            }
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Save dashboard relation error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void saveDashboardRelation(DashboardRelation relation, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";

        // Nothing checks for an existing owner/dashboard pair, so saving the same pair twice
        // inserts two rows. The delete path removes both, since it matches on owner and dashboard
        // rather than on id.
        relation.setId(DB.genStringId(tableName));

        List<Object> paramList = new ArrayList<Object>(4);
        paramList.add(relation.getId());
        paramList.add(relation.getOwner());
        paramList.add(relation.getDashboardId());
        paramList.add(relation.getSort());

        // No column list is given, so the values bind by position in the order id, owner,
        // dashboard id, sort.
        String sql = String.format("insert into %s values(?,?,?,?)", tableName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void deleteDashboardRelation(String owner, String dashboardId, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";

        List<Object> paramList = new ArrayList<Object>(2);
        paramList.add(owner);
        paramList.add(dashboardId);
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("delete from %s where fowner=? and fdashboard=?", tableName);
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }
}

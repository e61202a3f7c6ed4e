/*
 * Returns the dashboards linked to an owner, using two queries. First the relation table gives the
 * dashboard ids recorded for the owner. Then placeholders turns those ids into an IN list with one
 * bound parameter per id, and the dashboard table is read by id. isFromCosmiceye(exchange) chooses
 * the standard or the cosmiceye pair of tables for both steps, and cosmiceye rows are mapped with
 * a level instead of a background image and widgets. Results go back in the JSON reply with code
 * 0.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class QueryDashboardRelationHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(QueryDashboardRelationHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<Object>();
        try {
            DashboardRelation queryParam =
                ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);
            // A missing owner writes the error reply and returns at once. The final writeJson
            // below therefore runs only on the other paths, and the exchange gets exactly one
            // reply.
            if (queryParam == null || StringUtils.isEmpty(queryParam.getOwner())) {
                response.setCode(-1);
                response.setMsg("Fail:The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            List<Dashboard> retList =
                getDashboardByRelation(queryParam.getOwner(), isFromCosmiceye(exchange));
            response.setData(retList);
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query dashboard error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Collects fdashboard from every relation row whose fowner equals the owner. If an owner is
     * linked to the same dashboard twice, that id appears twice here, but the IN query that uses
     * the list still returns each matching row once.
     */
    private List<String> getDashboardsRelation(String owner, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";

        DBRequest dbRequest = new DBRequest();
        String querySql =
            String.format("select fdashboard from %s ", tableName)
                + "where fowner = ? ";
        List<Object> params = new ArrayList<Object>(1);
        params.add(owner);

        dbRequest.setQueryRequest(
            new DBRequest.QueryRequest(querySql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<String> retList = new ArrayList<String>(result.size());
        for (Result row : result) {
            retList.add(row.getString("fdashboard"));
        }

        return retList;
    }

    private List<Dashboard> getDashboardByRelation(String owner, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            return getCosmiceyeDashboardByRelation(owner);
        }

        List<String> idList = getDashboardsRelation(owner, false);
        List<Object> params = new ArrayList<Object>();
        // placeholders fills params, so params must start empty and be passed in before the query
        // text is built.
        String ids = placeholders(idList, params);
        DBRequest dbRequest = new DBRequest();

        String querySql =
            "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,"
                + "fupdated,fstyle from t_monitor_dashboard"
                + " where fid in ("
                + ids
                + ")";

        dbRequest.setQueryRequest(
            new DBRequest.QueryRequest(querySql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Dashboard> retList = new ArrayList<Dashboard>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            dashboard.setBgImg(row.getString("fbgimg"));
            dashboard.setLayout(row.getString("flayout"));
            dashboard.setWidgets(row.getString("fwidgets"));
            // Only the string "1" in fhome counts as home.
            boolean home = "1".equals(row.getString("fhome"));
            dashboard.setHome(home);
            dashboard.setRemark(row.getString("fremark"));
            dashboard.setCreated(row.getString("fcreated"));
            dashboard.setUpdated(row.getString("fupdated"));
            dashboard.setDashboardStyle(row.getString("fstyle"));
            retList.add(dashboard);
        }

        return retList;
    }

    private List<Dashboard> getCosmiceyeDashboardByRelation(String owner) {
        // Same two-step lookup as getDashboardByRelation, against the cosmiceye relation and
        // dashboard tables.
        List<String> idList = getDashboardsRelation(owner, true);
        List<Object> params = new ArrayList<Object>();
        String ids = placeholders(idList, params);

        DBRequest dbRequest = new DBRequest();

        String querySql =
            "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,fstyle from t_monitor_cosmiceye_dashboard"
                + " where fid in ("
                + ids
                + ")";

        dbRequest.setQueryRequest(
            new DBRequest.QueryRequest(querySql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Dashboard> retList = new ArrayList<Dashboard>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            dashboard.setLevel(row.getString("flevel"));
            dashboard.setLayout(row.getString("flayout"));
            boolean home = "1".equals(row.getString("fhome"));
            dashboard.setHome(home);
            dashboard.setRemark(row.getString("fremark"));
            dashboard.setCreated(row.getString("fcreated"));
            dashboard.setUpdated(row.getString("fupdated"));
            dashboard.setDashboardStyle(row.getString("fstyle"));
            retList.add(dashboard);
        }
        return retList;
    }

    /**
     * Builds the text inside "in (...)" and appends the matching bound values to params. For ids
     * [a, b, c] it returns "?,?,?" and adds a, b and c. An empty list still returns a single "?"
     * bound to an empty string, because an empty "in ()" list is not valid SQL.
     */
    private static String placeholders(List<String> idList, List<Object> params) {
        if (idList.isEmpty()) {
            params.add("");
            return "?";
        }
        params.addAll(idList);
        return String.join(",", Collections.nCopies(idList.size(), "?"));
    }
}

/*
 * Lists dashboards for a query request, optionally filtered by a home flag and by a keyword
 * matched against title and remark. handle1 turns the parsed request into a SQL where clause plus
 * a parallel list of bound parameters. getHomeDashboards then runs it against the standard
 * dashboard table, or against the cosmiceye table when isFromCosmiceye is true; cosmiceye rows
 * carry a level instead of a background image and widgets. Each row is mapped into a Dashboard,
 * and the list goes back in the JSON reply with code 0, or with code -1 and the exception message
 * on failure.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.QueryDashboardParam;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class QueryDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(QueryDashboardHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<Object>();

        try {
            QueryDashboardParam queryParam =
                ExchangeVueUtils.parseJsonFromPost(exchange, QueryDashboardParam.class);

            List<Dashboard> retList;
            boolean isFromCosmiceye = isFromCosmiceye(exchange);
            // With no body, or with neither filter set, the condition is empty, so every dashboard
            // in the table is returned.
            if (queryParam == null
                || (StringUtils.isEmpty(queryParam.getHome())
                    && StringUtils.isEmpty(queryParam.getKeyWord()))) {
                retList = getHomeDashboards("", new ArrayList<Object>(), isFromCosmiceye);
            } else {
                // The clause and the params grow together: each "?" appended needs its value added
                // in the same order. For home "1" and keyword "cpu" this gives " where  fhome=?
                // and  (ftitle like ? or fremark like ?)" with params ["1", "%cpu%", "%cpu%"].
                StringBuilder condition = new StringBuilder(" where ");
                List<Object> params = new ArrayList<Object>();
                // flag records whether a home filter was written, so the keyword part knows to add
                // " and " first.
                boolean flag = false;
                if (StringUtils.isNotEmpty(queryParam.getHome())) {
                    condition.append(" fhome=?");
                    params.add(queryParam.getHome());
                    flag = true;
                }
                if (StringUtils.isNotEmpty(queryParam.getKeyWord())) {
                    // The surrounding % signs make this a substring match. Any % or _ inside the
                    // keyword keeps its LIKE meaning.
                    String word = "%" + queryParam.getKeyWord() + "%";
                    // keyword is bound as a parameter; parentheses keep the "or" inside the home filter
                    String val = " (ftitle like ? or fremark like ?)";
                    params.add(word);
                    params.add(word);
                    condition = flag ? condition.append(" and ").append(val) : condition.append(val);
                }
                retList = getHomeDashboards(condition.toString(), params, isFromCosmiceye);
            }

            response.setCode(0);
            response.setData(retList);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query dashboard error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    private List<Dashboard> getHomeDashboards(String condition, List<Object> params, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            return getHomeCosmiceyeDashboards(condition, params);
        }

        DBRequest dbRequest = new DBRequest();

        // The condition is either empty or starts with a space, so it can follow the table name
        // directly.
        String querySql =
            "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,"
                + "fupdated,fstyle from t_monitor_dashboard"
                + condition;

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
            // fhome is read as a string. Only "1" means home; null or any other value gives false.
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
     * Same mapping as above, but for the cosmiceye table, which has flevel in place of fbgimg and
     * fwidgets.
     */
    private List<Dashboard> getHomeCosmiceyeDashboards(String condition, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        String querySql =
            "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,"
                + "fstyle from t_monitor_cosmiceye_dashboard"
                + " "
                + condition;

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
}

/*
 * Creates or updates a dashboard from a JSON body. handle1 HTML-escapes the title and remark with
 * cleanXss. saveDashboard then picks the standard or the cosmiceye table from
 * isFromCosmiceye(exchange): a body with an id updates that row, and a body without one gets a new
 * id from DB.genStringId and is inserted. The cosmiceye table stores a level in place of a
 * background image and widgets, so each table has its own insert and update. The reply is code 0,
 * or -1 with the exception message.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SaveDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(SaveDashboardHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        // Parsing happens outside the try, so anything it throws leaves handle1 instead of
        // becoming a -1 reply. A null body fails at the first setter inside the try and is
        // reported as -1.
        Dashboard body = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);

        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // Escaping runs before the id check, so inserts and updates both store the escaped
            // text. A null title or remark stays null here.
            body.setTitle(cleanXss(body.getTitle()));
            body.setRemark(cleanXss(body.getRemark()));
            isFromCosmiceye(exchange);
            saveDashboard(body, isFromCosmiceye(exchange));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Save dashboard error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void saveDashboard(Dashboard dashboard, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            saveCosmiceyeDashboard(dashboard);
            return;
        }
        // The standard path turns a null background image or title into "" before writing. The
        // cosmiceye path does no such defaulting.
        String bgImg = dashboard.getBgImg() == null ? "" : dashboard.getBgImg();
        String title = dashboard.getTitle() == null ? "" : dashboard.getTitle();
        dashboard.setBgImg(bgImg);
        dashboard.setTitle(title);
        // A non-empty id means update. The update touches only the row whose fid equals that id.
        if (StringUtils.isNotEmpty(dashboard.getId())) {
            updateDashboard(dashboard);
            return;
        }
        // The generated id is stored back on the dashboard before it is bound as the first value.
        dashboard.setId(DB.genStringId("t_monitor_dashboard"));
        List<Object> paramList = new ArrayList<Object>(9);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());

        // No column list is given, so values bind by position in the table's column order. The
        // eight parameters fill the first seven columns and the tenth, and the two now() calls
        // fill columns eight and nine.
        String sql = "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void updateDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<Object>(7);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // The id is added last because it binds the final "?", the one in the where clause.
        paramList.add(dashboard.getId());

        String updateSql =
            "update t_monitor_dashboard set ftitle=?, fbgimg=?, fhome=?, flayout=?, fwidgets=?,"
                + " fremark=?, fstyle=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private void saveCosmiceyeDashboard(Dashboard dashboard) {
        if (StringUtils.isNotEmpty(dashboard.getId())) {
            updateCosmiceyeDashboard(dashboard);
            return;
        }
        // Same positional insert for the cosmiceye table: seven bound values, then now() for its
        // last two columns.
        dashboard.setId(DB.genStringId("t_monitor_cosmiceye_dashboard"));
        List<Object> paramList = new ArrayList<Object>(7);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getLevel());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());

        String sql = "insert into t_monitor_cosmiceye_dashboard values(?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void updateCosmiceyeDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<Object>(7);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getLevel());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // The id again binds the trailing where-clause "?", after the six column values.
        paramList.add(dashboard.getId());

        String updateSql =
            "update t_monitor_cosmiceye_dashboard set ftitle=?, flevel=?, fhome=?, flayout=?,"
                + " fremark=?, fstyle=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Null or empty input is returned unchanged. "&" is not escaped, and "/" is replaced last, so
     * entities inserted earlier are not re-escaped. For example, "<b>" becomes "&lt;b&gt;" and
     * "a/b" becomes "a&#x2f;b".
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

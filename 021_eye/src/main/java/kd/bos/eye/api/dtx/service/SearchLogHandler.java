/*
 * Reads tenantId, accountId and xid from the JSON body. It then runs the log query on a pool
 * thread that carries that account's request context and maps each row to an ordered map for the
 * response.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;

/**
 * The action logs (t_cbs_dtx_logs) of one transaction, xid, of the account given by tenantId and
 * accountId, oldest first.
 */
public class SearchLogHandler extends DtxHandler {

    /**
     * Filters on the transaction id only; the account is chosen by the thread's request context,
     * not by a column.
     */
    private static final String SQL = "select fbranch_id, faction_type, ftrigger_type, fresult, fremark, fcreate_time"
            + " from t_cbs_dtx_logs where fxid = ? order by fcreate_time";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ReporterSearchParam param = reporterParam(exchange, null);
        respond(exchange, () -> ThreadPoolUtils.submit(() -> {
            // Built from the body's tenant and account ids, so the query runs under that account's
            // context and not under the handler thread's.
            RequestContextInfo rc = new RequestContextInfo(param.getTenantId(), param.getAccountId());
            // Try-with-resources closes the returned handle on every exit, including a failed
            // query, which ends the setup for this pool thread.
            try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
                return DB.query(DBRoute.of("sys"), SQL, new Object[]{param.getXid()}, rs -> {
                    List<Map<String, Object>> logs = new ArrayList<>();
                    while (rs.next()) {
                        // Insertion order keeps the keys in column order in the answer.
                        Map<String, Object> log = new LinkedHashMap<>(8);
                        log.put("branchId", rs.getString("fbranch_id"));
                        log.put("actionType", rs.getInt("faction_type"));
                        log.put("triggerType", rs.getInt("ftrigger_type"));
                        log.put("result", rs.getInt("fresult"));
                        log.put("remark", rs.getString("fremark"));
                        // String.valueOf turns a null timestamp into the text "null" instead of
                        // failing.
                        log.put("createTime", String.valueOf(rs.getTimestamp("fcreate_time")));
                        logs.add(log);
                    }
                    return logs;
                });
            }
        }));
    }
}

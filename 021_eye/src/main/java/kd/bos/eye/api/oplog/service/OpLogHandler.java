/*
 * Answers op-log queries. handle0 builds a parameterised select on T_MONITOR_OPLOG from the
 * optional filters, runs it, and pages the full result in memory, formatting each row as strings.
 * total counts all matching rows, not just the page. A database that is not configured gives code
 * 1; any error, such as a bad time string, gives code -1 with its message.
 */
package kd.bos.eye.api.oplog.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.QueryRequest;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 查询操作日志(T_MONITOR_OPLOG), 按时间倒序分页。参数: userName, opType, opObject(均为等值),
 * startTime/endTime(yyyy-MM-dd HH:mm:ss), pageNum(从 1 起), pageSize(默认 20)。
 */
public class OpLogHandler extends AbstractHttpHandler {

    /**
     * startTime and endTime must match this pattern exactly; a date without its time part fails to
     * parse.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(1);
                response.setMsg("monitor db is not configured");
            } else {
                Map<String, String> params = getParams(exchange, true);
                // where 1=1 lets every filter be appended with a leading and, whatever subset of
                // filters is given.
                StringBuilder sql = new StringBuilder("select FID,FUSERNAME,FOPTIME,FCLIENTIP,FOPTYPE,FOPOBJ,FDESCRIPTION from T_MONITOR_OPLOG where 1=1");
                List<Object> values = new ArrayList<>();
                // Filter values are bound as parameters; only the fixed column names are
                // concatenated into the SQL.
                addEquals(sql, values, "FUSERNAME", params.get("userName"));
                addEquals(sql, values, "FOPTYPE", params.get("opType"));
                addEquals(sql, values, "FOPOBJ", params.get("opObject"));
                if (StringUtils.isNotEmpty(params.get("startTime"))) {
                    // Both time bounds are inclusive.
                    sql.append(" and FOPTIME >= ?");
                    values.add(Timestamp.valueOf(LocalDateTime.parse(params.get("startTime"), TIME_FORMAT)));
                }
                if (StringUtils.isNotEmpty(params.get("endTime"))) {
                    sql.append(" and FOPTIME <= ?");
                    values.add(Timestamp.valueOf(LocalDateTime.parse(params.get("endTime"), TIME_FORMAT)));
                }
                // FID orders rows that share the same time, so the same rows fall on the same page
                // between requests.
                sql.append(" order by FOPTIME desc, FID desc");
                DBRequest request = new DBRequest();
                request.setQueryRequest(new QueryRequest(sql.toString(), values));
                // All matching rows are fetched; the paging below only picks a slice of them.
                List<Result> rows = MetadataFactory.getStatement().executeQuery(request);

                int pageSize = parseInt(params.get("pageSize"), 20);
                int pageNum = parseInt(params.get("pageNum"), 1);
                // Example: 45 rows with pageSize 20: pageNum 3 gives from 40 and to 45, five rows;
                // pageNum 4 gives from 45 and to 45, an empty list with total 45.
                int from = Math.min(rows.size(), (pageNum - 1) * pageSize);
                int to = Math.min(rows.size(), from + pageSize);
                // A new SimpleDateFormat per request, because that class keeps mutable state and
                // must not be shared across threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<Map<String, String>> list = new ArrayList<>(to - from);
                for (Result row : rows.subList(from, to)) {
                    Map<String, String> item = new HashMap<>(8);
                    // Result columns are read by their lower-case names.
                    item.put("id", row.getString("fid"));
                    item.put("userName", row.getString("fusername"));
                    // A null time stays null instead of failing in format.
                    item.put("opTime", row.getDate("foptime") == null ? null : format.format(row.getDate("foptime")));
                    item.put("clientIp", row.getString("fclientip"));
                    item.put("opType", row.getString("foptype"));
                    item.put("opObject", row.getString("fopobj"));
                    item.put("description", row.getString("fdescription"));
                    list.add(item);
                }
                Map<String, Object> data = new HashMap<>(2);
                data.put("total", rows.size());
                data.put("list", list);
                response.setCode(0);
                response.setMsg("success");
                response.setData(data);
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("oplog exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Adds "column = ?" and its value only for a non-empty filter, keeping the SQL placeholders
     * and the values list in step.
     */
    private static void addEquals(StringBuilder sql, List<Object> values, String column, String value) {
        if (StringUtils.isNotEmpty(value)) {
            sql.append(" and ").append(column).append(" = ?");
            values.add(value);
        }
    }

    /**
     * Parses a page number or size; a missing, non-numeric, zero or negative value yields the
     * default, so pageSize "0" gives 20.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            int i = Integer.parseInt(value);
            return i > 0 ? i : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

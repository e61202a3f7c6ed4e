/*
 * Serves HTTP requests for business-level monitoring alarm records, choosing an action from the
 * path segment after "/record/". "list" reads a JSON body of filters and paging and returns one
 * page of records plus their total. "delete" removes one record by the "id" query parameter. Every
 * reply is an ApiResponse written as JSON that starts with code -1 and becomes 0 only when an
 * action finishes, so an unknown endpoint, or a delete without an id, returns -1 with no message.
 * Loading the class also registers AlarmRecordTask as scheduled work with OpLogTaskService.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.eye.api.oplog.OpLogTaskService;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 业务级监控告警记录 http 的访问控制
 */
public class AlarmRecordHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(AlarmRecordHandler.class);

    /**
     * Used as the prefix of resource keys, so the rejection message below is looked up as
     * "AlarmRecordHandler_0".
     */
    private final String CLASS_SIMPLENAME = getClass().getSimpleName();

    private static final String PLACEHOLDER = "/record/";

    static {

        // A static block runs once per class load, so the task is registered a single time however
        // many handler instances exist; 60 and 300 are given in seconds.
        OpLogTaskService.registScheduleWork(new AlarmRecordTask(), 60L, 300L, TimeUnit.SECONDS);

    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        Map<String, Object> map = new HashMap<>(4);
        // The map is attached before it is filled, so entries put into it later still show up in
        // the serialized response.
        response.setData(map);

        //  请求路径
        URI uri = exchange.getRequestURI();

        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        //  取出说明请求的信息  作为分发信号
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());

        try {

            //  后台管理界面告警记录列表
            if (endPoint.equals("list")) {
                Map<String, Object> paramMap = getBodyToMap(exchange);

                String state = (String) paramMap.get("state");

                // The state filter is optional, but when given it must name a known RecordState;
                // otherwise the request is answered right away with code -1 and a localized
                // message, and the query never runs.
                if (StringUtils.isNotEmpty(state)) {
                    RecordState recordState = RecordState.getValueOf(state);
                    if (recordState == null) {
                        response.setMsg(BosRes.get("bos-eye", CLASS_SIMPLENAME + "_0", "非法请求，已拦截"));
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                }

                String alarmConfigName = (String) paramMap.get("alarmConfigName");
                String alarmTime = (String) paramMap.get("alarmTime");

                // page and size must arrive as JSON integers. If one is missing or has another
                // type, unboxing or the cast throws, and the catch below reports the error.
                int page = (Integer) paramMap.get("page");
                int size = (Integer) paramMap.get("size");

                List<Map<String, String>> recordMapList = AlarmRecordDbHelper.findRecordPage(alarmConfigName, state, alarmTime, page, size);
                map.put("recordList", recordMapList);

                // The total uses the same three filters without paging, so the client can work out
                // the page count from total and size.
                int recordTotal = AlarmRecordDbHelper.getRecordTotal(alarmConfigName, state, alarmTime);
                map.put("total", recordTotal);

                response.setCode(0);
            }
            //  删除告警记录
            else if (endPoint.equals("delete")) {
                // Unlike list, delete takes its id from the raw query string, for example
                // "?id=123", not from the body.
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                if (params.containsKey("id")) {
                    this.deleteAlarmRecord(params.get("id"));
                    response.setCode(0);
                }
            }

        } catch (Exception ex) {
            // Any failure in either branch, including a body that does not parse, ends here with
            // code -1 and the exception text in msg.
            LOGGER.error("alarmRecordException:{}", ex.getMessage());
            response.setCode(-1);
            response.setMsg("alarmRecord exception, message: " + ex.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Reads the whole body as UTF-8, trims it to null when blank, and parses it with fastjson into
     * a raw map whose small whole numbers come back as Integer.
     */
    private Map<String, Object> getBodyToMap(HttpExchange exchange) throws IOException {
        //  请求数据
        InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), "utf-8");
        String query = CharStreams.toString(reader);
        String json = kd.bos.dataentity.utils.StringUtils.trimToNull(query);
        return JSON.parseObject(json, Map.class);
    }

    /**
     * The id is bound as a statement parameter, not joined into the SQL. The returned row count is
     * not used by handle0.
     */
    private int deleteAlarmRecord(String fid) {
        List<Object> deleteList = new ArrayList<>(1);
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_alarm_record where fid = ?";
        deleteList.add(fid);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest);
    }

}

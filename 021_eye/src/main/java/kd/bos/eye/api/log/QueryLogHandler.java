/*
 * Answers an HTTP request for the log entries of one trace. It fills a LogQueryRequest with the
 * trace, the data source and a time window, and runs it through LogQueryUtils. The entries go back
 * as JSON in an ApiResponse, and any failure is turned into code -1 with its message.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The log entries of one trace (traceId), of the last monitor.log.maxSearchRange days (5) unless
 * start and end are given.
 */
public class QueryLogHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = getParams(exchange, true);
            String traceId = params.get("traceId");
            // A missing or empty traceId throws here and, like every later failure, ends in the
            // catch with code -1.
            if (StringUtils.isEmpty(traceId)) {
                throw new IllegalArgumentException("traceId is required");
            }
            LocalDateTime now = LocalDateTime.now();
            String start = params.get("start");
            String end = params.get("end");
            LogQueryRequest request = new LogQueryRequest();
            request.setTraceId(traceId);
            request.setDatasource(params.get("datasource"));
            // Each missing bound is filled on its own. With neither given at 10:00 and the
            // property unset, the window runs from 10:00 five days back to 10:00 now. A given
            // start is kept as text, and only end becomes now.
            request.setTime(Arrays.asList(
                    start != null ? start : now.minusDays(Integer.getInteger("monitor.log.maxSearchRange", 5)).format(LogQueryUtils.getDateTimeFormatter()),
                    end != null ? end : now.format(LogQueryUtils.getDateTimeFormatter())));
            // A size that is not a number throws NumberFormatException, which is answered as code
            // -1.
            if (params.get("size") != null) {
                request.setSize(Integer.parseInt(params.get("size")));
            }
            response.setData(LogQueryUtils.jsonToDataArray(LogQueryUtils.query(request)));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(String.valueOf(e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}

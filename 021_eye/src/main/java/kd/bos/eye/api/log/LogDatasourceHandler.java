/*
 * Lists the configured log data sources as value/label pairs for a selector and returns them in an
 * ApiResponse; on failure it returns code -1 with a stack trace.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

public class LogDatasourceHandler extends AbstractHttpHandler {
    public static final String VALUE_STR = "value";
    public static final String LABEL_STR = "label";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            List<Map<String, String>> datasource = new ArrayList<>(4);
            Map<String, Object> data = new HashMap<>(2);
            List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getMuiltDataSources();
            // Each source contributes its number as the value and its name as the label.
            for (LogDataSourceInfo logDataSourceInfo : logDataSourceInfos) {
                Map<String, String> map = new HashMap<>(8);
                map.put(VALUE_STR, logDataSourceInfo.getNumber());
                map.put(LABEL_STR, logDataSourceInfo.getName());
                datasource.add(map);
            }
            // The ALL option and the default are added only when at least one source exists. With
            // none, data holds an empty datasource list and no default key.
            if (!logDataSourceInfos.isEmpty()) {
                Map<String, String> map = new HashMap<>(8);
                map.put("value", "AllDataSourceQuery");
                map.put(LABEL_STR, "ALL");
                datasource.add(map);
                data.put("default", "AllDataSourceQuery");
            }
            data.put("datasource", datasource);
            response.setData(data);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

}

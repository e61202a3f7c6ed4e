/*
 * Lets a client list the HTTP APIs recorded for this cluster or set the description of one of
 * them. With monitoring enabled, action=search returns up to 10000 matching metadata rows, and any
 * other action updates the named API's description and returns the refreshed list. Every outcome,
 * failures included, is written back as a JSON ApiResponse.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.Row;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * api监控-配置API 处理类
 */
public class APIDescConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(APIDescConfigHandler.class);


    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        try {
            // When monitoring is off the reply is code 0 with enable=false and the config key, and
            // the request parameters are never read.
            if (!GovernConfigs.getApicallEnable()) {
                Map<String, Object> retMap = new HashMap<>(8);
                response.setCode(0);
                retMap.put("enable", "false");
                retMap.put("key", "gov.apicall.enable");
                response.setData(retMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            Map<String, String> params = getParams(exchange, true);

            String action = params.get("action");
            String apiName = params.get("signature");

            // Only search is recognized; any other or missing action is treated as an edit.
            if ("search".equalsIgnoreCase(action)) {
                response.setData(queryApi(apiName));
            } else {
                String desc = params.get("desc");
                // Descriptions of 1000 or more characters are refused before the database is
                // touched; a null desc passes through to the update.
                if (desc != null && desc.length() >= 1000) {
                    throw new IllegalArgumentException("api desc too long");
                }
                response.setData(editApi(apiName, desc));
            }
            response.setCode(0);
        } catch (IllegalArgumentException argumentException) {
            // Argument errors return their own message to the client, while other failures get a
            // fixed message and are detailed only in the log.
            response.setCode(-1);
            response.setMsg(argumentException.getMessage());
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("api config error, log keyword: APIDescConfigHandler");
            log.error("[APIDescConfigHandler] api config error", e);
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    private List<Map<String, Object>> queryApi(String apiName) {
        DBRequest dbRequest = new DBRequest();
        StringBuilder sql = new StringBuilder("select top 10000 fapiname,fappid,fdesc from t_monitor_api_metadata where ftype = 'http' and fclustername = ?");
        List<Object> queryParams = new ArrayList<>(2);
        queryParams.add(Instance.getClusterName());

        // The filter text is a bound parameter wrapped in %, so user becomes %user% and matches
        // anywhere in the name.
        if (StringUtils.isNotEmpty(apiName)) {
            sql.append(" and fapiname like ?");
            queryParams.add("%" + apiName + "%");
        }
        // Sorted by description, then most recently updated first.
        sql.append(" order by fdesc,fupdatetime desc");
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), queryParams));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Map<String, Object>> result = new ArrayList<>(results.size());
        results.forEach(item -> {
            Row row = (Row) item;
            result.add(row.getMap());
        });
        return result;
    }

    private List<Map<String, Object>> editApi(String apiName, String desc) {
        DBRequest request = new DBRequest();
        // Changes only rows with this exact API name in the current cluster; a name with no row
        // updates nothing.
        String sql = "update t_monitor_api_metadata set fdesc = ?,fupdatetime = now() where fapiname = ? and fclustername = ?";
        List<String> params = new ArrayList<>(2);
        params.add(desc);
        params.add(apiName);
        params.add(Instance.getClusterName());
        request.setUpdateRequest(new DBRequest.UpdateRequest(sql, params));
        // After the update the unfiltered list is queried again and returned, so the caller
        // receives the edited row with everything else.
        MetadataFactory.getStatement().executeUpdate(request);
        //更新之后重新查询全部API
        return queryApi(null);
    }
}

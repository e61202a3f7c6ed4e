/*
 * Runs PromQL queries and returns them as PromResponse objects. Both public methods go through
 * query. When the monitor.prometheus.url system property is set, query calls the Prometheus HTTP
 * API directly; otherwise it delegates to CosmiceyeAuth with the caller's token. Failures never
 * propagate: an exception, or a non-zero errcode from CosmiceyeAuth, becomes a response with
 * status "error", errorType "bad_query" and the message. Callers must therefore check the status
 * before reading data.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.sso.cosmiceye.CommonResponse;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.unifiedmetrics.helper.ValueTypeEnum;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromApiArgs;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromData;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResponse;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResult;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Description: Prometheus Query Data Dao层
 */
public class PromApiQueryDao {

    /**
     * Prometheus api Url配置
     */
    private static final String URL_CONFIG_KEY = "monitor.prometheus.url";

    /**
     * Prometheus 用户名密码配置
     */
    private static final String USER_CONFIG_KEY = "monitor.prometheus.username";
    private static final String PASS_CONFIG_KEY = "monitor.prometheus.password";

    /**
     * 单点查询地址
     */
    private static final String QUERY_SINGLE_API = "/api/v1/query";

    /**
     * 时间区间查询地址
     */
    private static final String QUERY_RANGE_API = "/api/v1/query_range";

    private static Log logger = LogFactory.getLog(PromApiQueryDao.class);

    /**
     * 仅调用瞬时值查询API
     */
    public PromResponse querySingle(PromApiArgs args) {
        return query(args, ValueTypeEnum.SINGLE);
    }

    /**
     * 仅调用范围查询API
     */
    public PromResponse queryRange(PromApiArgs args) {
        return query(args, ValueTypeEnum.RANGE);
    }


    /**
     * 通用的Prom Query查询方法
     */
    private PromResponse query(PromApiArgs args, ValueTypeEnum valueType) {
        // Read from system properties on each call, so changing them at runtime switches the route
        // for the next query.
        String server = System.getProperty(URL_CONFIG_KEY);
        if (StringUtils.isEmpty(server)) {
            return queryRangeFromApi(args, valueType);
        }
        PromResponse response;
        try {
            String username = System.getProperty(USER_CONFIG_KEY);
            String password = System.getProperty(PASS_CONFIG_KEY);
            Map<String, String> header = new HashMap<>(2);
            // The Basic auth header is added only when both username and password are non-empty;
            // otherwise the request is sent without credentials. getBytes uses the platform
            // default charset.
            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                String authString = username + ":" + password;
                String encodedAuthString = "Basic " + Base64.getEncoder().encodeToString(authString.getBytes());
                header.put("Authorization", encodedAuthString);
            }

            //选择查询API
            String api = ValueTypeEnum.RANGE == valueType ? QUERY_RANGE_API : QUERY_SINGLE_API;

            // 转义url中的PromQL
            String ecQl = URLEncoder.encode(args.getQuery(), "utf-8");
            // Writes the encoded query back into the caller's args, so the same args object must
            // not be queried a second time or its query is encoded twice.
            args.setQuery(ecQl);
            String url = createUrl(server, api, args);
            String rep = EyeHttpClients.get(url, header, 3000, 5000);
            // The body is parsed straight into PromResponse, so the status, data and error fields
            // returned by Prometheus pass through unchanged.
            response = JSONUtils.cast(rep, PromResponse.class);
        } catch (Exception e) {
            logger.error(e);
            response = new PromResponse();
            response.setStatus("error");
            response.setErrorType("bad_query");
            response.setError(e.getMessage());
        }
        return response;
    }

    /**
     * 采用清源的Prom Query查询方法
     */
    private PromResponse queryRangeFromApi(PromApiArgs args, ValueTypeEnum valueType) {
        // Serves both instant and range queries: the value type only selects promqlQueryRange or
        // promqlQueryRaw. All five arguments are sent even when null, and on this route the query
        // is not URL-encoded.
        PromResponse response = new PromResponse();
        Map<String, String> data = new HashMap<>(6);
        data.put("query", args.getQuery());
        data.put("timestamp", args.getTime());
        data.put("start", args.getStart());
        data.put("end", args.getEnd());
        data.put("step", args.getStep());
        try {
            CommonResponse commonResponse;
            commonResponse = ValueTypeEnum.RANGE == valueType ?
                    CosmiceyeAuth.get().promqlQueryRange(args.getToken(), data)
                    : CosmiceyeAuth.get().promqlQueryRaw(args.getToken(), data);
            if (commonResponse.getErrcode() != 0) {
                response.setStatus("error");
                response.setErrorType("bad_query");
                response.setError(commonResponse.getDescription());
                return response;
            }

            // The untyped data is written back to JSON and read again as a List of PromResult to
            // get typed results. Only result is filled in PromData, and status becomes success
            // only after that succeeds.
            String json = JSONUtils.toString(commonResponse.getData());
            List<PromResult> list = JSONUtils.cast(json, List.class, PromResult.class);
            PromData promData = new PromData();
            promData.setResult(list);
            response.setData(promData);
            response.setStatus("success");
        } catch (Exception e) {
            logger.error(e);
            response.setStatus("error");
            response.setErrorType("bad_query");
            response.setError(e.getMessage());
        }
        return response;
    }

    /**
     * 根据Prometheus参数拼接url
     */
    private String createUrl(String server, String api, PromApiArgs args) {
        // Only query is always appended. time, start, end and step are added only when non-empty,
        // and without encoding, so they must already be URL-safe. Example: query up with time 1700
        // gives <server>/api/v1/query?query=up&time=1700.
        StringBuilder builder = new StringBuilder(server);
        builder.append(api);
        builder.append("?").append("query")
                .append("=").append(args.getQuery());
        if (StringUtils.isNotEmpty(args.getTime())) {
            builder.append("&").append("time")
                    .append("=").append(args.getTime());
        }
        if (StringUtils.isNotEmpty(args.getStart())) {
            builder.append("&").append("start")
                    .append("=").append(args.getStart());
        }
        if (StringUtils.isNotEmpty(args.getEnd())) {
            builder.append("&").append("end")
                    .append("=").append(args.getEnd());
        }
        if (StringUtils.isNotEmpty(args.getStep())) {
            builder.append("&").append("step")
                    .append("=").append(args.getStep());
        }
        return builder.toString();
    }

}

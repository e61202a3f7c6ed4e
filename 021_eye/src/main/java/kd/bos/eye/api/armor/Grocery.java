/*
 * Static helpers used by the armor rule handlers. They keep rule JSON in MC under a per-cluster
 * warehouse id, list the monitor nodes registered in ZooKeeper, and push rules to those nodes over
 * HTTP. saveRule writes to MC first and only on success calls sendRule, which posts the rule to
 * the setRules path on each matching node's armor port. getRule reads the stored JSON back into a
 * list of the requested RuleVo class. getAllNodeInfo supplies the node list for both sendRule and
 * getAppNames, and each httpPost builds a fresh HttpClient with the given timeouts and closes it
 * after reading the body.
 */
package kd.bos.eye.api.armor;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContextCreator;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class Grocery {
    public static final String FLOW_RULE_TYPE = "flow";

    public static final String DEGRADE_RULE_TYPE = "degrade";

    public static final String GET_RULES_PATH = "getRules";

    public static final String SET_RULES_PATH = "setRules";

    public static final String APP_NAME;

    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Header value sent with form-encoded bodies in the params variant of httpPost.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE_URLENCODED = ContentType.create("application/x-www-form-urlencoded").toString();
    /**
     * Read from system property monitor.push.rule.interval, defaulting to 5000.
     */
    private static final int RULE_PUSH_INTERVAL = Integer.getInteger("monitor.push.rule.interval", 5000);

    public static final String GET_DATA_FROM_MC = "/kapi/app/mc/DataSaveGetService";
    public static final String SET_DATA_TO_MC = "/kapi/app/mc/DataSaveSetService";

    /**
     * Lowercased cluster name keeps each cluster's rules apart, e.g. cluster "Prod" gives
     * "armor-rules-warehouse-prod".
     */
    private static final String RULES_WAREHOUSE_NAME = "armor-rules-warehouse-" + Instance.getClusterName().toLowerCase();

    private static final Log logger = LogFactory.getLog(Grocery.class);

    private static AtomicBoolean isInit = new AtomicBoolean(true);

    /**
     * Both timeouts come from system properties in milliseconds, defaulting to 5000.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = Integer.getInteger("monitor.http.connect.timeout", 5000);

    private static final int HTTP_REQUEST_TIMEOUT = Integer.getInteger("monitor.http.request.timeout", 5000);

    private static final String DEFAULT_CHARSET = "UTF-8";

    private static final String HTTP_PRE = "http://";

    static {
        APP_NAME = Instance.getAppName();
    }

    /**
     * ZooKeeper is located from the configUrl system property. Nodes are read from root + cluster
     * + /runtime/monitor/nodes, and each child's data is parsed as EyeNodeInfo JSON. A missing
     * path, a bad child or any other error becomes a RuntimeException, so callers never get a
     * partial list.
     */
    public static ArrayList<EyeNodeInfo> getAllNodeInfo() {
        String hosts = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String path = ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
        ArrayList<EyeNodeInfo> list = new ArrayList<>();
        try {
            List<String> child = (List) client.getChildren().forPath(path);
            for (String hk : child) {
                String json = new String(client.getData().forPath(path + "/" + hk), Charset.forName("UTF-8"));
                EyeNodeInfo nodeInfo = (EyeNodeInfo) JSONUtils.cast(json, EyeNodeInfo.class, true);
                list.add(nodeInfo);
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException("Get instance info error from zookeeper", e);
        }
    }

    /**
     * The socket and connect timeouts both take connectTimeout; only the wait for a pooled
     * connection uses requestTimeout.
     */
    private static HttpClient createHttpClient(int requestTimeout, int connectTimeout) {
        HttpClient client = HttpClientBuilder.create().useSystemProperties()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setSocketTimeout(connectTimeout)
                    .setConnectionRequestTimeout(requestTimeout)
                    .setConnectTimeout(connectTimeout)
                                        .build())
                                        .build();
        return client;
    }

    public static String httpPost(String ip, int port, Map<String, String> params, String api) throws IOException {
        return httpPost(ip, port, params, api, HTTP_REQUEST_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
    }

    public static String httpPost(String ip, int port, Map<String, String> params, String api, int requestTimeout, int connectTimeout) throws IOException {
        HttpClient httpClient = null;
        try {
            httpClient = createHttpClient(requestTimeout, connectTimeout);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(HTTP_PRE);
            urlBuilder.append(ip).append(':').append(port).append('/').append(api);
            if (params == null) {
                params = Collections.emptyMap();
            }
            HttpPost httpPost = new HttpPost(urlBuilder.toString());
            // With no params the POST goes out with no body and without the content-type or proxy
            // header.
            if (params != null && params.size() > 0) {
                List<NameValuePair> list = new ArrayList<>(params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(list, Consts.UTF_8));
                httpPost.setHeader(HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_CONTENT_TYPE_URLENCODED);
                httpPost.setHeader(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            }
            HttpResponse execute = httpClient.execute(httpPost);
            HttpEntity entity = execute.getEntity();
            // The status code is not checked: the body is returned as UTF-8 text for any status.
            return EntityUtils.toString(entity, Charset.forName("UTF-8"));
        } finally {
            // Closing in finally frees the client's connections even when execute or reading the
            // body throws.
            if(httpClient instanceof CloseableHttpClient) {
                ((CloseableHttpClient) httpClient).close();
            }
        }
    }

    public static String httpPost(String ip, int port, String json, String api) throws IOException {
        return httpPost(ip, port, json, api, HTTP_REQUEST_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
    }

    /**
     * Same URL scheme as the form variant, but the body is sent as application/json; an empty json
     * string sends no body and no headers.
     */
    public static String httpPost(String ip, int port, String json, String api, int requestTimeout, int connectTimeout) throws IOException {
        HttpClient httpClient = createHttpClient(requestTimeout, connectTimeout);
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(HTTP_PRE);
            urlBuilder.append(ip).append(':').append(port).append('/').append(api);
            HttpPost httpPost = new HttpPost(urlBuilder.toString());
            if(StringUtils.isNotEmpty(json)) {
                httpPost.setEntity(new StringEntity(json, Consts.UTF_8));
                httpPost.setHeader(HTTP_HEADER_CONTENT_TYPE, "application/json");
                httpPost.setHeader(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            }
            HttpResponse execute = httpClient.execute(httpPost);
            HttpEntity entity = execute.getEntity();
            return EntityUtils.toString(entity, Charset.forName("UTF-8"));
        } finally {
            if(httpClient instanceof CloseableHttpClient) {
                ((CloseableHttpClient) httpClient).close();
            }
        }
    }

    /**
     * "default" targets every node; any other name targets only nodes whose app name matches
     * ignoring case. A failed post to one node is swallowed so the rest still receive the rule. A
     * failure in getAllNodeInfo is not caught here.
     */
    private static void sendRule(String appName, Map<String, String> params) {
        List<EyeNodeInfo> allNodeInfo = Grocery.getAllNodeInfo();
        if ("default".equals(appName)) {
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                try {
                    Grocery.httpPost(nodeInfo.getIp(), nodeInfo.getArmorPort(), params, SET_RULES_PATH);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                try {
                    if (appName.equalsIgnoreCase(nodeInfo.getAppName())) {
                        Grocery.httpPost(nodeInfo.getIp(), nodeInfo.getArmorPort(), params, SET_RULES_PATH);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Stores data under key ruleType in the cluster warehouse, then pushes it as the single form
     * field ruleType=data, e.g. flow=<json>. Returns false if the MC write or node discovery
     * throws, even when MC was already updated.
     */
    public static boolean saveRule(String appName, String ruleType, String data) {
        Map<String,Object> params = new HashMap<>(3);
        params.put("DCID", RULES_WAREHOUSE_NAME);
        params.put("key", ruleType);
        params.put("value", data);
        try {
            MCApiUtil.getMCAPIInfo(SET_DATA_TO_MC, true, null, params);
            Map<String, String> map = new HashMap<>(1);
            map.put(ruleType, data);
            sendRule(appName, map);
            return true;
        } catch (Exception e){
            OperationContextCreator.getOrCreateForBos();
            logger.error("Set armor rules to MC error,message: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns an empty list when MC answers null or throws. Otherwise fastjson parses the answer
     * as a JSON array of class t. A KDException is logged with its error code and first argument,
     * and any other exception with its message.
     */
    public static<T extends RuleVo> List<T> getRule(String ruleType, Class t) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("DCID", RULES_WAREHOUSE_NAME);
        params.put("key", ruleType);
        List<T> retList = new ArrayList<>(16);
        try {
            Object mcapiInfo = MCApiUtil.getMCAPIInfo(GET_DATA_FROM_MC, true, null, params);
            if (mcapiInfo != null) {
                List<T> lists = JSON.parseArray((String) mcapiInfo, t);
                retList.addAll(lists);
            }
        } catch(Exception e) {
            OperationContextCreator.getOrCreateForBos();
            StringBuilder errorMsg = new StringBuilder("Get armor rules from MC error,");
            if(e instanceof KDException ) {
                KDException err = (KDException)e;
                errorMsg.append("errorCode: ").append(err.getErrorCode().getCode())
                        .append("\nerrorMsg: ").append(err.getArgs()[0]);
            } else {
                errorMsg.append(e.getMessage());
            }
            logger.error(errorMsg.toString());
        }
        return retList;
    }

    /**
     * Queries MC with the cluster name as DCID and no key. The answer may be a single JSON string
     * or a list of strings, and only maps that contain "signature" are kept. On an exception,
     * whatever was collected so far is returned.
     */
    public static List<Map<String, Object>> getApiList() {
        List<Map<String, Object>> arrayList = new ArrayList<>(180);
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        try {
                Object mcapiInfo = MCApiUtil.getMCAPIInfo(GET_DATA_FROM_MC, true, null, map);
                if(mcapiInfo != null) {
                        if(mcapiInfo instanceof String) {
                            Map<String, Object> apiEntry = (Map)JSONUtils.cast((String) mcapiInfo, Map.class);
                            if(apiEntry.containsKey("signature")) {
                                arrayList.add(apiEntry);
                            }
                        } else if(mcapiInfo instanceof List) {
                            List<String> list = (List)mcapiInfo;
                            for(String mapStr : list) {
                                Map<String, Object> apiEntry = (Map)JSONUtils.cast(mapStr, Map.class);
                                if(!StringUtils.isEmpty(mapStr) && !"null".equalsIgnoreCase(mapStr) && apiEntry.containsKey("signature")) {
                                    arrayList.add(apiEntry);
                                }
                            }
                        }
                        }
        } catch (Exception e) {
            return arrayList;
        }
        return arrayList;
    }

    /**
     * Distinct app names of all registered nodes in a HashSet, so order is unspecified; errors
     * from getAllNodeInfo propagate.
     */
    public static Set<String> getAppNames () {
        ArrayList<EyeNodeInfo> allNodeInfo = Grocery.getAllNodeInfo();
        Set<String> appNames = new HashSet<>(8);
        for (EyeNodeInfo nodeInfo : allNodeInfo) {
            appNames.add(nodeInfo.getAppName());
        }
        return appNames;
    }
}

/*
 * Reports service health for the local instance and for cluster nodes reached over HTTP. check
 * reads the nested "params" object: a non-empty instanceId limits the answer to the local
 * instance. Otherwise every node from Grocery.getAllNodeInfo gets one result, optionally filtered
 * by the comma-separated appNames. The local node is judged by checkMyself, which combines the
 * paused flag with a reflectively loaded canResponse method. Other nodes get the request body
 * re-posted to their monitor port with their own instanceId written in, and results come back in
 * node-list order.
 */
package kd.bos.eye.api.healthcheck.spi.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ServiceHealthCheckExecutor implements HealthCheck {

    /**
     * Both stay null when the class or method cannot be found at load time, and canResponse() then
     * answers with a warning instead of failing.
     */
    private static Class<?> clazz = null;
    private static Method canResponse = null;

    private static final String APP_NAME = Instance.getAppName();
    private static final String INSTANCE_ID = Instance.getInstanceId();

    /**
     * Read once at class load from system properties, falling back to 3000, and passed to
     * Grocery.httpPost with the request timeout before the connect timeout.
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("monitor.healthCheck.http.connect.timeout", 3000);
    private static final int REQUEST_TIMEOUT = Integer.getInteger("monitor.healthCheck.http.request.timeout", 3000);

    static {
        // Any failure here, including the class being absent from the classpath, is swallowed so
        // the executor itself still loads and can report.
        try {
            clazz = Class.forName("kd.bos.mservice.monitor.MserviceStatusManger");
            canResponse = clazz.getDeclaredMethod("canResponse");
        } catch (Exception ignore) {
        }
    }

    /**
     * Request body; check mutates its nested params object, and this whole object is what gets
     * posted to remote nodes.
     */
    private JSONObject params;

    public ServiceHealthCheckExecutor(JSONObject params) {
        this.params = params;
    }

    @Override
    public List<CheckResult> check() {
        JSONObject param = this.params.getJSONObject("params");
        String specialId = param.getString("instanceId");
        //如果指定需要检查某一个服务的状态，则优先检查实例;如果没有实例，则检查APP
        if (StringUtils.isNotEmpty(specialId)) {
            // Only the local instance is checked here, whatever id was given; the id is not
            // compared with INSTANCE_ID and no node lookup happens.
            return Collections.singletonList(checkMyself());
        }
        String appNames = param.getString("appNames");
        ArrayList<EyeNodeInfo> allNodeInfo = Grocery.getAllNodeInfo();
        List<CheckResult> results = new ArrayList<>(allNodeInfo.size());
        if (StringUtils.isEmpty(appNames)) {
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                // The local node is checked in-process rather than posted to itself over HTTP.
                if (nodeInfo.getInstanceId().equals(INSTANCE_ID)) {
                    results.add(checkMyself());
                } else {
                    // The node's own id is written into the shared param before each post so the
                    // forwarded body names the target. remoteCheck serialises this.params at once,
                    // so each node sees its own id, and the last remote id stays in params after
                    // the loop.
                    param.put("instanceId", nodeInfo.getInstanceId());
                    this.params.put("params", param);
                    results.add(remoteCheck(nodeInfo));
                }
            }
        } else {
            // Split on commas only, so "a,b" gives ["a","b"], and nodes whose app name is not in
            // that array are skipped.
            String[] appName = appNames.split(",");
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                String name = nodeInfo.getAppName();
                // 执行指令的实例，如果不是指定需要检测的app，则跳过
                boolean contains = com.alibaba.dubbo.common.utils.StringUtils.isContains(appName, name);
                if (!contains) {
                    continue;
                }
                String instanceId = nodeInfo.getInstanceId();
                if (instanceId.equals(INSTANCE_ID)) {
                    results.add(checkMyself());
                } else {
                    param.put("instanceId", instanceId);
                    this.params.put("params", param);
                    results.add(remoteCheck(nodeInfo));
                }
            }
        }
        return results;
    }


    /**
     * A paused-by-monitor instance is reported as a warning without probing canResponse.
     */
    public static CheckResult checkMyself() {
        if (Instance.isPausedServiceByMonitor()) {
            return ServiceCheckResult.warn(APP_NAME, INSTANCE_ID, "service is paused");
        }
        return canResponse();
    }

    /**
     * Maps the reflective probe to a result: true is success and false is an error. Any invocation
     * failure is an error carrying the exception message, and a probe that failed to load is only
     * a warning.
     */
    private static CheckResult canResponse() {
        if (ServiceHealthCheckExecutor.canResponse != null) {
            boolean result;
            try {
                // The Object returned by invoke is unboxed to boolean; anything thrown during the
                // call lands in the catch below.
                result = (boolean) canResponse.invoke(clazz);
                return result ? ServiceCheckResult.success(APP_NAME, INSTANCE_ID) : ServiceCheckResult.error(APP_NAME, INSTANCE_ID, "service can not response");
            } catch (Exception e) {
                return ServiceCheckResult.error(APP_NAME, INSTANCE_ID, "service unavailable,cause by: " + e.getMessage());
            }
        } else {
            return ServiceCheckResult.warn(APP_NAME, INSTANCE_ID, "service unavailable,cause by: reflection failed");
        }
    }

    /**
     * Posts the current this.params JSON to the node's monitor endpoint and turns the reply into a
     * ServiceCheckResult. An empty reply or an IOException becomes an error result attributed to
     * that node.
     */
    private CheckResult remoteCheck(EyeNodeInfo nodeInfo) {
        try {
            String result = Grocery.httpPost(
                    nodeInfo.getIp(),
                    Integer.parseInt(nodeInfo.getMonitorPort()),
                    this.params.toJSONString(),
                    "monitor/healthcheck/v1",
                    REQUEST_TIMEOUT,
                    CONNECT_TIMEOUT);
            if (StringUtils.isEmpty(result)) {
                return ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult is empty");
            } else {
                // A non-empty reply is cast back into a ServiceCheckResult as-is, so the remote
                // node's own status is passed through.
                return JSONUtils.cast(result, ServiceCheckResult.class);
            }
        } catch (IOException e) {
            return ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult error, cause by: " + e.getMessage());
        }
    }

    /**
     * Fork/join task over the index range [start, end) of list; it uses the enclosing instance's
     * params as the request body.
     */
    private class CheckTask extends RecursiveTask<List<CheckResult>> {

        private int start;
        private int end;
        private List<EyeNodeInfo> list;

        public CheckTask(int start, int end, List<EyeNodeInfo> list) {
            this.start = start;
            this.end = end;
            this.list = list;
        }

        /**
         * Posts params to each node's monitor/eye/healthCheck endpoint. Unlike remoteCheck, any
         * non-empty reply counts as success without being parsed, and an empty reply or
         * IOException is an error.
         */
        public List<CheckResult> runTask(List<EyeNodeInfo> list) {
            List<CheckResult> objects = new ArrayList<>(list.size());
            for (EyeNodeInfo nodeInfo : list) {
                try {
                    String result = Grocery.httpPost(
                            nodeInfo.getIp(),
                            Integer.parseInt(nodeInfo.getMonitorPort()),
                            params.toJSONString(),
                            "monitor/eye/healthCheck",
                            REQUEST_TIMEOUT,
                            CONNECT_TIMEOUT);
                    if (StringUtils.isEmpty(result)) {
                        objects.add(ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult is empty"));
                    } else {
                        objects.add(ServiceCheckResult.success(nodeInfo.getAppName(), nodeInfo.getInstanceId()));
                    }
                } catch (IOException e) {
                    objects.add(ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult error, cause by: " + e.getMessage()));
                }
            }
            return objects;
        }

        @Override
        protected List<CheckResult> compute() {
            // Ranges of width 4 or less call runTask directly; wider ones split at the midpoint.
            // For example, [0,10) becomes [0,5) and [5,10), which split again into [0,2),[2,5) and
            // [5,7),[7,10).
            if (end - start <= 4) {
                return runTask(list);
            } else {
                int middle = (start + end) / 2;
                CheckTask left = new CheckTask(start, middle, list);
                CheckTask right = new CheckTask(middle, end, list);
                // Both halves are forked, then joined left first, so the left list is extended in
                // place with the right results and returned in that order.
                left.fork();
                right.fork();
                List<CheckResult> join = left.join();
                List<CheckResult> join1 = right.join();
                join.addAll(join1);
                return join;
            }
        }
    }

}

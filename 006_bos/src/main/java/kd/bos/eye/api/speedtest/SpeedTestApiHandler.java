/*
 * Answers the speed test HTTP request for this node. A web node that is not combined with services
 * first tries to forward the request to the monitor port of a chosen bos or mservice instance, and
 * returns that instance's JSON unchanged. If there is nothing to forward to, or the forwarding
 * fails, it runs the component testers locally through SpeedTestExecuter. It then maps each
 * TestResultInfo to a SpeedTestResult row inside a code/data/msg response. Both paths write the
 * same operation log entry before sending the reply.
 */
package kd.bos.eye.api.speedtest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.SpeedTestExecuter;
import kd.bos.monitor.testspeed.TestResultInfo;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

public class SpeedTestApiHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {
    private static final OpLogger opLogger = OpLogManager.getLogger();
    private static final String PROXY_PROTOCOL = "http://";
    private static final String SPEED_TEST = "/monitor/eye/speedtest";
    private static final Log log = LogFactory.getLog(SpeedTestApiHandler.class);

    /**
     * The single handler that getHandler() returns for both registered paths.
     */
    private static final SpeedTestApiHandler instance = new SpeedTestApiHandler();

    @Override
    public String[] getPaths() {
        // Registers the path with and without a trailing slash, so both forms reach the same
        // handler.
        return new String[] {"/eye/speedtest/", "/eye/speedtest"};
    }

    @Override
    public HttpHandler getHandler() {
        return instance;
    }

    @Override
    public boolean isApiClose() {
        return true;
    }

    protected void handle0(HttpExchange exchange) throws IOException {
        // A non-null result means another instance ran the tests, so its reply is passed on as is
        // and no local tests run.
        JSONObject jsonObject = requestForwardingToBos();
        if (jsonObject != null) {
            opLogger.opLog(exchange, OpType.EXECUTE, "组件检测", "执行了组件检测");
            writeJson(JSONUtils.toString(jsonObject), exchange);
            return;
        }

        // Runs the testers locally; this is reached when forwarding did not happen or returned
        // null.
        List<TestResultInfo> rs = SpeedTestExecuter.test(ComponentTesterCreator.ALL);
        List<SpeedTestResult> resultList = new ArrayList<>();
        rs.forEach(info -> {
            SpeedTestResult speedTestResult = new SpeedTestResult();
            speedTestResult.setSubject(info.getName());
            speedTestResult.setUrl(info.getUrl());
            speedTestResult.setStatus(info.getStatus());

            // A time of -1 marks a failed test and is shown as "-"; otherwise a value such as 12
            // becomes "12ms".
            String timeStamp = info.getTimestap() >= 0 ? info.getTimestap() + "ms" : "-";
            speedTestResult.setElapsedTime(timeStamp);
            speedTestResult.setDesc(info.getDes());
            speedTestResult.setStatusDesc(info.getStatusDes());

            resultList.add(speedTestResult);
        });
        // code 0 and msg "success" are always sent on this path, even when single tests failed;
        // failures only show in each row's status and elapsed time.
        Map response = new HashMap<>();
        response.put("code", 0);
        response.put("data", resultList);
        response.put("msg", "success");
        String json = JSONUtils.toString(response);

        opLogger.opLog(exchange, OpType.EXECUTE, "组件检测", "执行了组件检测");
        writeJson(json, exchange);
    }

    /**
     * 将检测请求转发到bos或mservice实例，无需转发或转发失败时返回null
     */
    private JSONObject requestForwardingToBos() {
        try {
            String url = getRequestUrl();
            // An empty URL means this node does not forward, so the caller runs the tests itself.
            if (!StringUtils.isNotEmpty(url)) {
                return null;
            }

            Map<String, String> proxyHeader = getProxyHeaderMap();

            // Waits up to the given 5000/60000 ms limits. Any exception, including a reply that is
            // not JSON, is caught below and returns null, which makes the caller fall back to
            // local tests.
            return JSON.parseObject(EyeHttpClients.get(url, proxyHeader, 5000, 60000));
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 获取请求的url
     *
     * @return String
     */
    public String getRequestUrl() {
        // In split-app mode the first service listing "bos" among its app ids is chosen. Otherwise
        // the first service whose config app name contains "mservice" is chosen. The order of
        // getServiceList() decides which instance wins.
        if (Instance.isAppSplit()) {
            if (WebPortUtil.isWebNode()) {
                // Nodes that are not web nodes, or that run web and services together, get "" and
                // run the tests themselves.
                if (!Instance.isWebMserviceInOne()) {
                    List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
                    for (ServiceInfo serviceInfo : serviceInfoList) {
                        String[] appIds = serviceInfo.getAppIds();
                        for (String appId : appIds) {
                            if ("bos".equals(appId)) {
                                log.info("组件检测-web节点跳转到的bos实例为： {},ip为： {}", serviceInfo.getInstanceId(),serviceInfo.getIp());
                                return getSpeedTestUrl(serviceInfo.getIp(), serviceInfo.getHostMonitorPort());
                            }
                        }
                    }
                }
            }
        } else {
            if (WebPortUtil.isWebNode()) {
                if (!Instance.isWebMserviceInOne()) {
                    List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
                    for (ServiceInfo serviceInfo : serviceInfoList) {
                        String configAppName = serviceInfo.getConfigAppName();
                        // A null config app name would throw here; when called from
                        // requestForwardingToBos() that is caught and the tests run locally.
                        if (configAppName.contains("mservice")) {
                            log.info("组件检测-web节点跳转到的mservice实例为： {},ip为： {}", serviceInfo.getInstanceId(),serviceInfo.getIp());
                            return getSpeedTestUrl(serviceInfo.getIp(), serviceInfo.getHostMonitorPort());
                        }
                    }
                }
            }
        }

        return "";
    }

    private String getSpeedTestUrl(String ip, String port) {
        return PROXY_PROTOCOL + ip + ':' + port + SPEED_TEST;
    }

    /**
     * 获取请求代理头
     * @return Map
     */
    private Map getProxyHeaderMap() {
        // Adds the proxy header key and value defined by EyeProxyHandler to the forwarded GET.
        Map<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);

        return proxyHeader;
    }

    /**
     * One row of the response's data list. It copies name, URL, status, formatted elapsed time,
     * description and status text from a TestResultInfo, and is serialized through its getters.
     */
    private static class SpeedTestResult {
        private String subject;
        private String url;
        private String elapsedTime;
        private String desc;
        private int status;
        private String statusDesc;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getElapsedTime() {
            return elapsedTime;
        }

        public void setElapsedTime(String elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getStatusDesc() {
            return statusDesc;
        }

        public void setStatusDesc(String statusDesc) {
            this.statusDesc = statusDesc;
        }
    }
}

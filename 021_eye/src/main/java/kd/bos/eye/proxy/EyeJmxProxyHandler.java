/*
 * Fans a JSON list of JMX queries out to several cluster nodes in parallel and returns their
 * replies as one JSON map keyed by target URL. handle0 parses the POST body into JmxProxyRequest,
 * whose RequestInfo entries each pair a URL with the ReqMeta array to post there. process submits
 * one pooled task per entry and waits on a latch. Each task runs sendReq, which skips hosts absent
 * from the service registry, posts the serialized ReqMeta array with the proxy header, and cleans
 * the reply. Failed or skipped targets are logged and left out of the map.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.util.ApiRequest;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

/**
 * 用于jmx请求代理
 *
 */
public class EyeJmxProxyHandler extends EyeProxyHandler {

    private static final Log log = LogFactory.getLog(EyeJmxProxyHandler.class);

    /**
     * Passes the flag to the parent constructor, which stores it in appendProxyUrl.
     */
    public EyeJmxProxyHandler(boolean appendProxyUrl) {
        super(appendProxyUrl);
    }

    /**
     * jmx请求格式类
     */
    private static class JmxProxyRequest extends ApiRequest {

        /**
         * 请求参数
         */
        private RequestInfo[] reqsInfo;

        /**
         * get reqsInfo
         *
         * @return reqsInfo
         */
        public RequestInfo[] getReqsInfo() {
            return this.reqsInfo;
        }

        /**
         * set reqsInfo
         *
         * @param reqsInfo
         */
        public void setReqsInfo(RequestInfo[] reqsInfo) {
            this.reqsInfo = reqsInfo;
        }

        /**
         * One target of the fan-out: url is both the POST destination and the key its reply is
         * stored under, and reqMetas is serialized whole as the POST body.
         */
        private static class RequestInfo {
            /**
             * 请求地址
             */
            private String url;

            /**
             * 请求对象信息
             */
            private ReqMeta[] reqMetas;

            /**
             * get url
             *
             * @return url
             */
            public String getUrl() {
                return this.url;
            }

            /**
             * set url
             *
             * @param url
             */
            public void setUrl(String url) {
                this.url = url;
            }

            /**
             * get reqMetas
             *
             * @return reqMetas
             */
            public ReqMeta[] getReqMetas() {
                return this.reqMetas;
            }

            /**
             * set reqMetas
             *
             * @param reqMetas
             */
            public void setReqMetas(ReqMeta[] reqMetas) {
                this.reqMetas = reqMetas;
            }


            /**
             * One JMX query; sendReq serializes the array of these as JSON and posts it unchanged
             * to the target URL.
             */
            private static class ReqMeta {
                /**
                 * 请求类型
                 */
                private String type;
                /**
                 * mbean名称
                 */
                private String mbean;
                /**
                 * mbean属性
                 */
                private String attribute;
                /**
                 * mbean属性具体调用
                 */
                private String path;

                /**
                 * get type
                 *
                 * @return type
                 */
                public String getType() {
                    return this.type;
                }

                /**
                 * set type
                 *
                 * @param type
                 */
                public void setType(String type) {
                    this.type = type;
                }

                /**
                 * get mbean
                 *
                 * @return mbean
                 */
                public String getMbean() {
                    return this.mbean;
                }

                /**
                 * set mbean
                 *
                 * @param mbean
                 */
                public void setMbean(String mbean) {
                    this.mbean = mbean;
                }

                /**
                 * get attribute
                 *
                 * @return attribute
                 */
                public String getAttribute() {
                    return this.attribute;
                }

                /**
                 * set attribute
                 *
                 * @param attribute
                 */
                public void setAttribute(String attribute) {
                    this.attribute = attribute;
                }

                /**
                 * get path
                 *
                 * @return path
                 */
                public String getPath() {
                    return this.path;
                }

                /**
                 * set path
                 *
                 * @param path
                 */
                public void setPath(String path) {
                    this.path = path;
                }

            }
        }
    }

    /**
     * Any failure from process is rethrown as an IOException, unwrapped if it already is one.
     * Reflective instantiation errors from parsing are only logged, and no response is written for
     * them here.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        try {
            ApiRequest request = ExchangeVueUtils.parsePostJson(exchange, JmxProxyRequest.class);
            try {
                process((JmxProxyRequest) request, exchange);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException(e);
            }
        } catch (IllegalAccessException | InstantiationException e) {
            log.error(e);
        }
    }

    /**
     * 处理JmxProxyRequest请求
     *
     * @param request
     * @param exchange
     * @throws Exception
     */
    protected void process(JmxProxyRequest request, HttpExchange exchange) throws Exception {
        JmxProxyRequest.RequestInfo[] reqsInfo = request.getReqsInfo();
        // 应答内容集合
        Map<String, String> respMap = new ConcurrentHashMap<>(8);
        // When reqsInfo is null the fan-out is skipped and an empty map is serialized and written.
        if (reqsInfo != null) {
            int threadNum = reqsInfo.length;
            // The latch holds one count per entry and every task counts down whether or not its
            // request succeeded, so it reaches zero once all tasks have finished.
            CountDownLatch countDownLatch = new CountDownLatch(threadNum);
            for (JmxProxyRequest.RequestInfo reqInfo : reqsInfo) {
                // Each entry becomes one task on the thread pool; respMap is a ConcurrentHashMap
                // because these tasks write into it from different threads. Two entries with the
                // same url share one key, so only the reply stored last remains.
                ThreadPools.executeOnce("jmxRequest", () -> {
                    // 发送请求
                    String resp = sendReq(reqInfo);
                    if (null == resp) {
                        log.warn("jmx request to " + reqInfo.getUrl() + " fail!");
                    } else {
                        // 缓存应答信息
                        respMap.put(reqInfo.getUrl(), resp);
                    }
                    countDownLatch.countDown();
                });
            }
            // Waits at most 30 seconds in total; on timeout the map is serialized as it stands, so
            // replies not yet stored are missing from the result.
            boolean await = countDownLatch.await(30, TimeUnit.SECONDS);
            if (!await) {
                log.info("jmx request await timeout!");
            }
        }
        String str = JSONUtils.toString(respMap);
        writeJson(str, exchange);
    }

    /**
     * 向指定目标发送请求
     *
     * @param requestInfo
     * @return String
     */
    private String sendReq(JmxProxyRequest.RequestInfo requestInfo) {
        // Only hosts found in the registry are contacted; returning null makes the calling task
        // log the URL as failed.
        if (!isRegisteredHost(requestInfo.getUrl())) {
            return null;
        }
        HashMap<String, String> proxyHeader = new HashMap<String, String>(1);
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            // The timeout is read on every call from monitor.realtime.timeout (default 50000) and
            // used for both the connect and the read limit; a non-numeric value throws inside the
            // try and turns this target into a failure.
            String property = System.getProperty("monitor.realtime.timeout", "50000");
            int timeout = Integer.parseInt(property);
            String param = JSONUtils.toString(requestInfo.getReqMetas());
            String response = EyeHttpClients.postjson(requestInfo.getUrl(), proxyHeader, param, timeout, timeout);
            response = cleanXSSResponse(response);
            return response;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 判断地址的主机是否为注册中心中的节点
     *
     * @param url
     * @return boolean
     */
    private static boolean isRegisteredHost(String url) {
        if (url == null) {
            return false;
        }
        try {
            String host = new URL(url).getHost();
            for (ServiceInfo serviceInfo : ServiceInfoFactory.get().getServiceList()) {
                if (host.equals(serviceInfo.getIp()) || host.equals(serviceInfo.getHostIp())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}

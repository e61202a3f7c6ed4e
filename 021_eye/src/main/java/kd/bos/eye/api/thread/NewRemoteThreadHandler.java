/*
 * Builds an HTML view of one request's threads as the request hops between service instances. The
 * handler reads a trace id and a starting host:port from the query, then follows the chain of
 * remote peers. At each hop it finds that instance's monitor nodes in ZooKeeper, asks their
 * thread-dump proxy endpoint for the matching RPC thread over HTTP, and keeps the first thread
 * returned. The collected threads are rendered left to right as escaped HTML blocks separated by
 * arrows, and the body is sent with status 202.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * HTTP handler whose only entry point is handle0. All other methods are private helpers that
 * either walk the remote chain or render one ThreadDumpInfo as HTML.
 */
public class NewRemoteThreadHandler extends AbstractHttpHandler {
    private static final Log logger = LogFactory.getLog(NewRemoteThreadHandler.class);


    /**
     * Read timeout in seconds for proxy calls, read once at class load from
     * monitor.proxy.readtimeout (default 60). A non-numeric value throws NumberFormatException
     * during class initialisation.
     */
    private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // traceId and ipAndPort (host:port) come from the query string; a missing parameter is
        // null.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String traceId = params.get("traceId");
        String ipAndPort = params.get("ipAndPort");
        String ip = null;
        if (ipAndPort != null) {
            ip = ipAndPort.split(":")[0];
        }

        List<ThreadDumpInfo> threadDumpInfoList = getAllRemoteThreadDumpInfo(ip, traceId, ipAndPort);
        String remoteData = "";
        // A null or empty chain still produces a response, just with an empty body.
        if (threadDumpInfoList != null && !threadDumpInfoList.isEmpty()) {
            remoteData = createRemoteThreadDumpHtml(threadDumpInfoList);
        }

        // Write failures are only logged here, because the client may already have gone away.
        try {
            sendResponse(exchange, remoteData);
        } catch (IOException e) {
            logger.error("send response is failed.", e);
        }
    }

    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The status is 202 and the content length is the UTF-8 byte count, not the character
        // count, so multibyte text is measured correctly.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String createRemoteThreadDumpHtml(List<ThreadDumpInfo> threadDumpInfoList) {
        StringBuilder content = new StringBuilder();
        // Arrow block placed before every thread block, the first one included.
        String spanContent = "<div style=\"display: inline-block; margin-right: 10px; margin-left: 10px; margin-top: 300px;\">==></div>";
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            // Each thread becomes one fixed-width inline block, so consecutive hops line up
            // horizontally: name, statistics, current methods, then stack.
            content.append(spanContent).append(
                    "<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                    .append("<div class=\"line1\">").append(cleanXss(threadDumpInfo.getShowThreadName())).append("</div>")
                    .append(getFormatThreadStatisticInfo(threadDumpInfo))
                    .append(getFormatMemSpanInfo(threadDumpInfo))
                    .append(getFormatStackTrace(threadDumpInfo))
                    .append("</div>");
        }
        return content.toString();
    }

    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        StringBuilder content;
        content = new StringBuilder("<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程信息", "NewThreadDumpHandler_10", "bos-eye") + "]</div>");
        content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye")).append(": ")
                .append(cleanXss(threadDumpInfo.getIp())).append(",&nbsp;&nbsp;").append(Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye")).append(": ")
                .append(cleanXss(threadDumpInfo.getAppName())).append("</div>");

        // Start time, duration, the optional request fields and the trace statistics are only
        // shown when a start time is present. Instance IP and application name are always shown.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-eye")).append(": ")
                    .append(threadDumpInfo.getStartTime()).append(",&nbsp;&nbsp;").append(Resources.getString("已运行", "ThreadDumpHandler_2", "bos-eye")).append(": ")
                    .append(threadDumpInfo.getDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye"))
                    .append(StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl()))
                    .append(StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName()))
                    .append(StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + cleanXss(threadDumpInfo.getTenantId()))
                    .append(StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId()))
                    .append(StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction()))
                    .append("</div>");

            // The statistics section is added only when the stat list is non-null and non-empty.
            content.append((threadDumpInfo.getThreadTraceStatList() != null && threadDumpInfo.getThreadTraceStatList().size() != 0) ? "<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-eye") + "]</div>" + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()) : "");
        }
        return content.toString();
    }

    /**
     * Escapes quotes, angle brackets and slashes as HTML entities before remote text is put into
     * the page. Null or empty input is returned unchanged.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

    /**
     * Writes one entry per trace stat: type, execution count, total and average duration, followed
     * by that stat's custom extension text. Everything is placed inside a single line3 div.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        content.append("<div class=\"line3\">");
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("&nbsp;&nbsp;")
                    .append(threadTraceStat.getType()).append(": ")
                    .append(Resources.getString("执行次数", "NewThreadDumpHandler_1", "bos-eye")).append(": ")
                    .append(threadTraceStat.getExecCount()).append(", ")
                    .append(Resources.getString("总时间", "NewThreadDumpHandler_2", "bos-eye")).append(": ")
                    .append(threadTraceStat.getTotalDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye")).append(", ")
                    .append(Resources.getString("平均时间", "NewThreadDumpHandler_3", "bos-eye")).append(": ")
                    .append(threadTraceStat.getAvgDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye")).append("<br>")
                    .append(threadTraceStat.getCustomExtendStatictics());
        }
        content.append("</div>");
        return content.toString();
    }

    /**
     * Renders one current-method section per memory span. The list is used without a null check,
     * so the ThreadDumpInfo must supply a list, which may be empty.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // The first UUID segment (8 hex characters) is used as a short id that ties the link
            // to its modal and close element.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[").append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-eye")).append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-eye")).append(": ")
                    .append(memSpanInfo.getMethodStartTime()).append(",&nbsp;&nbsp;").append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-eye")).append(": ")
                    .append(memSpanInfo.getMethodDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-eye"));
            content.append("</div>").append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye")).append(": ");
            // Long method signatures are cut at the first '[' and the full text is moved into a
            // modal. For example, pkg.Cls.run[args...] shows pkg.Cls.run plus a link whose onclick
            // passes btnId to openModal. The modal div and close span use btnId with -modal and
            // -span suffixes.
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content.append(cleanXss(memSpanInfo.getExecuteMethod().substring(0, memSpanInfo.getExecuteMethod().indexOf("[")))).append("<a id=").append(btnId)
                        .append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(查看)&nbsp;&nbsp;</a>")
                        .append("<div id=").append(btnId).append("-modal class=\"modal\">")
                        .append("<div class=\"modal-content\">")
                        .append("<span id=").append(btnId).append("-span class=\"close\">&times;</span>")
                        .append("<div>")
                        .append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye")).append("</div>")
                        .append("<div>").append(cleanXss(memSpanInfo.getExecuteMethod())).append("</div>")
                        .append("</div></div></div></div>");
            } else {
                content.append(cleanXss(memSpanInfo.getExecuteMethod())).append("</div>");
            }
            // Each detail entry is rendered as [key]: value, with the value turned into text by
            // String.valueOf. Entries whose key is exactly "service" are skipped.
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    if ("service".equals(detail.getKey())) {
                        continue;
                    }
                    content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                            .append("[").append(cleanXss(detail.getKey())).append("]: ").append(cleanXss(String.valueOf(detail.getValue()))).append("</div>");
                }
            }
        }
        return content.toString();
    }

    /**
     * Lists every stack frame prefixed with "at ". Frames beyond the first 20 are wrapped in a
     * hidden div, and an expand link is added after it.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[").append(Resources.getString("线程堆栈", "ThreadDumpHandler_12", "bos-eye")).append("]</div>");
        // frames after the first 20 go into a hidden block that can be expanded
        int line = 20;
        // The random id pairs the hidden div (hide-id) with its expand link (more-id). The link's
        // onclick passes its own id to showMore.
        String divId = UUID.randomUUID().toString().split("-")[0];

        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ")
                    .append(cleanXss(stackTrace)).append("</div>");
            // The counter reaches zero right after the 20th frame, so the hidden div opens there.
            // With 25 frames, frames 1 to 20 are visible and 21 to 25 go inside the hidden block.
            if (--line == 0) {
                formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
            }
        }
        // A non-positive counter means the hidden div was opened, so it must be closed here and
        // given its expand link.
        if (line <= 0) {
            formatStackTrace.append("</div>").append("&nbsp;&nbsp;<a class=\"review\" href=\"javascript:void(0);\" style=\"font-size:14px;\"")
                    .append(" onclick=\"showMore(this.id)\" id=more-").append(divId).append(" name='more'>展开</a><br>");
        }
        return formatStackTrace.toString();
    }

    /**
     * Returns null when the first hop yields nothing; otherwise the list starts with that hop.
     * Each further element is the thread fetched from the previous thread's remote peer.
     */
    private List<ThreadDumpInfo> getAllRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort) {
        ThreadDumpInfo headRemoteThread= getRemoteThreadDumpInfo(ip, traceId, ipAndPort);
        if (headRemoteThread == null) {
            return null;
        }
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(3);
        threadDumpInfoList.add(headRemoteThread);
        ThreadDumpInfo tempRemoteThread = headRemoteThread;
        ThreadDumpInfo nextRemoteThread;
        // follow the remote call chain until a thread has no further remote peer
        while (tempRemoteThread != null && tempRemoteThread.getRemoteIPAndPort() != null) {
            // The peer address uses the same host:port form as the request parameter, and it is
            // split the same way.
            String tempIpAndPort = tempRemoteThread.getRemoteIPAndPort();
            String tempIp = tempIpAndPort.split(":")[0];
            nextRemoteThread = getRemoteThreadDumpInfo(tempIp, traceId, tempIpAndPort);
            // If a hop cannot be fetched, tempRemoteThread becomes null and the loop ends. Hops
            // already collected are still returned.
            if (nextRemoteThread != null) {
                threadDumpInfoList.add(nextRemoteThread);
            }
            tempRemoteThread = nextRemoteThread;
        }
        return threadDumpInfoList;
    }

    /**
     * Builds one proxy URL per monitor node registered for the host. The node's own application
     * name and the fixed thread name RpcRequest are passed along with the trace id. The full
     * host:port is sent as key. Returns null when no node matches.
     */
    private List<String> getRemoteThreadInfoUrl(String ip, String traceId, String ipAndPort) {
        String remoteThreadInfoUrl = null;
        List<NodeInfo> nodeInfoList = getRemoteNodeInfo(ip);
        if (nodeInfoList.isEmpty()) {
            return null;
        }
        List<String> remoteThreadInfoUrlList = new ArrayList<>(3);
        for (NodeInfo nodeInfo : nodeInfoList) {
            remoteThreadInfoUrl = nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/proxy"
                    + "&ip=" + encodeParam(ip)
                    + "&appname=" + encodeParam(nodeInfo.getAppName())
                    + "&threadname=" + "RpcRequest"
                    + "&traceId=" + encodeParam(traceId)
                    + "&key=" + encodeParam(ipAndPort);
            remoteThreadInfoUrlList.add(remoteThreadInfoUrl);
        }
        return remoteThreadInfoUrlList;
    }

    /**
     * URL-encodes a parameter as UTF-8. A null value becomes the literal text null rather than
     * throwing.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            // UTF-8 is always supported, so the catch branch cannot be reached in practice; it
            // only satisfies the checked exception.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scans the ZooKeeper children under root path + cluster name + /runtime/monitor/nodes. Each
     * child's data is parsed as a NodeInfo in JSON.
     */
    private static List<NodeInfo> getRemoteNodeInfo(String ip) {
        String hosts = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String path = ZKFactory.getZkRootPath(hosts) + Instance.getClusterName();
        path = path + "/runtime/monitor/nodes";
        List<NodeInfo> nodeInfoList = new ArrayList<>(3);
        try {
            List<String> child = client.getChildren().forPath(path);
            for (String hk : child) {
                String json = new String(client.getData().forPath(path + "/" + hk), StandardCharsets.UTF_8);
                NodeInfo nodeInfo = (NodeInfo) JSONUtils.cast(json, NodeInfo.class, true);
                if (nodeInfo != null && ip.contains(nodeInfo.getIp())) {
                    nodeInfoList.add(nodeInfo);
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return nodeInfoList;
    }

    /**
     * Tries the candidate URLs in order and stops at the first response that holds at least one
     * thread. Only the first thread of that response is returned.
     */
    private ThreadDumpInfo getRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort) {
        List<String> remoteThreadInfoUrlList = getRemoteThreadInfoUrl(ip, traceId, ipAndPort);
        if (remoteThreadInfoUrlList == null || remoteThreadInfoUrlList.isEmpty()) {
            return null;
        }
        AllThreadDumpInfo allThreadDumpInfo = null;
        try {
            // An exception from any URL ends the whole loop, not just that attempt. Whatever
            // result was parsed before the failure is still checked below.
            for (String remoteThreadInfoUrl : remoteThreadInfoUrlList) {
                String remoteThreadInfoJson = getThreadDumpInfoJsonFromUrl(remoteThreadInfoUrl);
                allThreadDumpInfo = castThreadDumpInfoJsonToThreadDumpInfo(remoteThreadInfoJson);
                if (allThreadDumpInfo != null && !allThreadDumpInfo.getThreadDumpInfoList().isEmpty()) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
        }
        // Null is returned both when nothing was fetched and when every response had an empty
        // thread list.
        return (allThreadDumpInfo == null || allThreadDumpInfo.getThreadDumpInfoList().isEmpty())
                ? null : allThreadDumpInfo.getThreadDumpInfoList().get(0);
    }

    /**
     * Sends the GET with the proxy marker header taken from EyeProxyHandler. The timeouts passed
     * are 5000 and readtimeout * 1000, so 60000 with the default setting.
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, readtimeout * 1000);
        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception, which getRemoteThreadDumpInfo
            // catches and logs.
            throw new Exception(e);
        }
    }

    /**
     * Null JSON gives a null result rather than an error. A parse IOException is logged here,
     * wrapped and rethrown, so the caller's catch logs it a second time.
     */
    private AllThreadDumpInfo castThreadDumpInfoJsonToThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = (AllThreadDumpInfo) JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

}

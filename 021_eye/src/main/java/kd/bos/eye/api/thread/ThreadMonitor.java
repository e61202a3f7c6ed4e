/*
 * Renders an HTML thread-monitor page that gathers live thread dumps from many cluster nodes and
 * merges them into one ranked list. handle0 reads the query, stores the form state in instance
 * fields, and then either answers the IP drop-down AJAX call or fetches every selected node's dump
 * in parallel through asynGetAllThreadDumpInfoList. The fetch records failing node IPs in the
 * static EXCEPTION_NODES slot, which the page head and the drop-down later paint red. The merged
 * dumps are sorted by duration, filtered, numbered, and formatted into HTML blocks. Those blocks
 * depend on the CSS classes and JavaScript functions embedded in the page head.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.ThreadDumpUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * Page handler. The request's form state lives in instance fields between handle0 and the
 * renderers, so rendering reads whatever the most recent request stored.
 */
public class ThreadMonitor extends AbstractHttpHandler {

    /**
     * Header name sent with every per-node dump request; its value is PROXY_HEADER_VALUE, both
     * taken from EyeProxyHandler.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(ThreadMonitor.class);
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;
    /**
     * Read timeout in seconds, set by the monitor.proxy.readtimeout system property (default 60).
     * getThreadDumpInfoJsonFromUrl multiplies it by 1000, so the default gives 60000 ms; a
     * non-numeric property makes class initialisation fail.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    /**
     * Holds at most one set: slot 0 is replaced at the start of every fetch with that fetch's
     * failed-node IPs. It is static, so the AJAX drop-down and the next page render see the IPs
     * from the latest fetch of any request.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new ArrayList<>();

    /**
     * "*" means every application. handle0 overwrites this on each request, and titleToHTML reads
     * it to pick the selected app option and the IP list.
     */
    private String appNameParam = "*";
    private String ipParam = "*";
    /**
     * Bit code written by setSelectChecked and switched on in getThreadTypeSelectHTML. Base 8,
     * plus 4 for live, 2 for web, 1 for service; 12 is the no-parameter default, and 6 or 7 stand
     * for the MQ consumer choices.
     */
    private int selected = 12;
    private String keyParam = "";
    private String excludeKeyParam = "";
    /**
     * Number of stack frames shown before the rest is folded away; rowParamToInt keeps it at 1 or
     * more.
     */
    private int rowParam = 20;
    private boolean isOpenParam = false;
    /**
     * Starts false here, but handle0 sets it to true whenever the isLive parameter is absent.
     */
    private boolean isLiveParam = false;
    private boolean webThreadParam = false;
    private boolean serviceThreadParam = false;
    private boolean MQconsumerThreadParam = false;

    /**
     * Styles the generated markup. The modal classes back openModal, go-top backs the floating
     * links, review/review1 style the links, and line1–line3 are the thread title, section header
     * and detail rows used by the formatters.
     */
    String CSS_threadMonitor = "<style>\n" +
            "    .modal {\n" +
            "        display: none;\n" +
            "        position: fixed;\n" +
            "        z-index: 1;\n" +
            "        padding-top: 100px;\n" +
            "        left: 0;\n" +
            "        top: 0;\n" +
            "        width: 100%;\n" +
            "        height: 100%;\n" +
            "        overflow: auto;\n" +
            "        background-color: rgb(0,0,0);\n" +
            "        background-color: rgba(0,0,0,0.4);\n" +
            "    }\n" +
            "    .modal-content {\n" +
            "        background-color: #fefefe;\n" +
            "        margin: auto;\n" +
            "        padding: 20px;\n" +
            "        border: 1px solid #888;\n" +
            "        width: 60%;\n" +
            "    }\n" +
            "    .close {\n" +
            "        color: #aaaaaa;\n" +
            "        float: right;\n" +
            "        font-size: 28px;\n" +
            "        font-weight: bold;\n" +
            "    }\n" +
            "    .close:hover,\n" +
            "    .close:focus {\n" +
            "        color: #000;\n" +
            "        text-decoration: none;\n" +
            "        cursor: pointer;\n" +
            "    }\n" +
            "    .go-top {\n" +
            "        position: fixed;\n" +
            "        bottom: 20px;\n" +
            "        right: 20px;\n" +
            "    }  \n" +
            "    .go-top a {\n" +
            "        display: block;\n" +
            "        text-decoration: none;\n" +
            "        color: white;\n" +
            "        background-color: #409eff;\n" +
            "        border: 1px solid #ccc;\n" +
            "        padding: 5px 5px;\n" +
            "        border-radius: 5px;\n" +
            "        letter-spacing: 2px;\n" +
            "    }" +
            "    .go-top a:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n" +
            "    }  \n" +
            "    .search {\n" +
            "        color: white;\n" +
            "        background-color:#409eff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #409eff;\n" +
            "    }  \n" +
            "    .search:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #66b1ff;\n" +
            "    }  \n" +
            "    .review:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review:visited {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .review1:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:visited {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review1:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .line1 {\n" +
            "        color: black;\n" +
            "        font-weight:bold;\n" +
            "        font-size:15px;\n" +
            "    }  \n" +
            "    .line2 {\n" +
            "        color: #409eff;\n" +
            "        font-weight:bold;\n" +
            "        font-size:14px;\n" +
            "    }  \n" +
            "    .line3 {\n" +
            "        color: black;\n" +
            "        font-weight:350;\n" +
            "        font-size:14px;\n" +
            "        line-height: 23px;\n" +
            "    }  \n" +
            "</style>";

    /**
     * Client-side helpers inlined into every page. They must appear before any thread block,
     * because the remote-thread blocks call getRemote inline while the page is still loading.
     * ajaxGet runs its callback only on HTTP 202, which matches the status sendResponse always
     * sends.
     */
    private static final String SCRIPT = "<script>\n" +
            "    function getIP(appName) {\n" +
            "        var url = \"./threadmonitor?ajaxAppName=\" + appName;\n" +
            "        ajaxGet(url, function (response) {\n" +
            "            var ipNode = document.getElementById(\"ip\");\n" +
            "            ipNode.options.length = 1;\n" +
            "            ipJSON = JSON.parse(response);\n" +
            "            var ipList = ipJSON.ips;\n" +
            "            var exceptionIpList = ipJSON.exceptionIps;\n" +
            "            for (var i = 0; i < ipList.length; i++) {\n" +
            "                var textNode = document.createTextNode(ipList[i]);\n" +
            "                var optionNode = document.createElement(\"option\");\n" +
            "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n" +
            "                    optionNode.style.color = \"red\";\n" +
            "                }\n" +
            "                optionNode.appendChild(textNode);\n" +
            "                ipNode.appendChild(optionNode);\n" +
            "            }\n" +
            "        });\n" +
            "\n" +
            "        function isExceptionIp(ip, exceptionIpList) {\n" +
            "            var flag = false;\n" +
            "            for (var i = 0; i < exceptionIpList.length; i++) {\n" +
            "                if (ip === exceptionIpList[i]) {\n" +
            "                    flag = true;\n" +
            "                    break;\n" +
            "                }\n" +
            "            }\n" +
            "            return flag;\n" +
            "        }\n" +
            "    }\n" +
            "    function ajaxGet(url, callback) {\n" +
            "        var xhr = new XMLHttpRequest();\n" +
            "        xhr.open('GET', url, true);\n" +
            "        xhr.send();\n" +
            "        xhr.onreadystatechange = function () {\n" +
            "            if (xhr.readyState === 4 && xhr.status === 202) {\n" +
            "                callback(xhr.responseText);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +

            "function showMore(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var more = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"block\"\n" +
            "    more.innerHTML = \"收起\";\n" +
            "    more.href = \"javascript:void(0);\"\n" +
            "    more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "    more.setAttribute(\"name\", \"less\")\n" +
            "}\n" +
            "function showLess(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var less = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"none\";\n" +
            "    less.innerHTML = \"展开\";\n" +
            "    less.href = \"javascript:void(0);\"\n" +
            "    less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "    less.setAttribute(\"name\", \"more\")\n" +
            "}\n" +
            "function showAllMore() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var moreNodeList = document.getElementsByName(\"more\")\n" +
            "    var moreList = []\n" +
            "    for (const more of moreNodeList) {\n" +
            "        moreList.push(more)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"block\"\n" +
            "    }\n" +
            "    for (const more of moreList) {\n" +
            "        more.innerHTML = \"收起\"\n" +
            "        more.href = \"javascript:void(0);\"\n" +
            "        more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "        more.setAttribute(\"name\", \"less\")\n" +
            "    }\n" +
            "}\n" +
            "function showAllLess() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var lessNodeList = document.getElementsByName(\"less\")\n" +
            "    var lessList = []\n" +
            "    for (const less of lessNodeList) {\n" +
            "        lessList.push(less)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"none\"\n" +
            "    }\n" +
            "    for (const less of lessList) {\n" +
            "        less.innerHTML = \"展开\";\n" +
            "        less.href = \"javascript:void(0);\"\n" +
            "        less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "        less.setAttribute(\"name\", \"more\")\n" +
            "    }\n" +
            "}" +


            "function openModal(id) {\n" +
            "        var modalId = id + \"-modal\";\n" +
            "        var spanId = id + \"-span\";\n" +
            "        var modal = document.getElementById(modalId);\n" +
            "        var span = document.getElementById(spanId);\n" +
            "\n" +
            "        modal.style.display = \"block\";\n" +
            "        span.onclick = function() {\n" +
            "            modal.style.display = \"none\";\n" +
            "        }\n" +
            "        window.onclick = function(event) {\n" +
            "            if (event.target === modal) {\n" +
            "                modal.style.display = \"none\";\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +

            "function getRemote(id, traceId, ipAndPort){\n" +
            "    var div = document.getElementById(id);\n" +
            "    var url = \"./newremotethreaddump?traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n" +
            "    ajaxGet(url, function (response) {\n" +
            "        div.innerHTML = response;\n" +
            "    });\n" +
            "}" +


            "</script>";

    /**
     * Floating back-to-top and expand/collapse-all links that call showAllMore and showAllLess
     * from SCRIPT; titleToHTML inlines the same markup.
     */
    private static final String FLOAT = "<div class=\"go-top\">\n" +
            "    <a href=\"#\">返回顶部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">展开全部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">收起全部</a>\n" +
            "</div>";

    /**
     * Flow of a full page request: parse the query, record the form state, pick the nodes, fetch
     * and merge their dumps, and then render. The title with its CSS and SCRIPT must precede the
     * thread blocks because those blocks call the script functions inline.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        // Read once here and passed to both the filtering and the title renderers, so the whole
        // page uses one node snapshot.
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String ajaxAppName = params.get("ajaxAppName");

        // With no appname given, a cluster of more than 10 nodes defaults to the first node's
        // application, so a bare request does not fan out to every node. With 10 or fewer nodes
        // the default is "*", meaning all nodes.
        String appName = params.get("appname");
        if (appName == null) {
            if (nodeInfoList.size() > 10) {
                appName = nodeInfoList.get(0).getAppName();
            } else {
                appName = "*";
            }
        }
        // A missing parameter becomes "*" or an empty string, so later equals and contains calls
        // never see null.
        String ip = params.get("ip") == null ? "*" : params.get("ip");
        String isWebNode = params.get("isWebNode") == null ? "" : params.get("isWebNode");
        String key = params.get("key") == null ?  "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ?  "" : params.get("excludeKey");
        //FORM参数，用于前端显示
        appNameParam = appName;
        ipParam = ip;
        keyParam = key;
        excludeKeyParam = excludeKey;
        // Example: row=abc, row=0 or no row at all gives 20, while row=35 gives 35.
        rowParam = rowParamToInt(params.get("row"));
        // Zero disables the duration filter in createSortedThreadDumpInfoList; a positive value
        // drops threads that have run fewer milliseconds than it.
        int threaddurationParam = params.get("threadduration") == null ? 0 : Integer.parseInt(params.get("threadduration"));
        // These flags are true when the parameter is merely present, whatever its value; isLive is
        // inverted, so an absent parameter reads as true.
        isOpenParam = params.get("isOpen") != null;
        isLiveParam = params.get("isLive") == null;
        webThreadParam = params.get("webThread") != null;
        serviceThreadParam = params.get("serviceThread") != null;
        MQconsumerThreadParam = params.get("MQconsumerThread") != null;


        // Runs before the AJAX branch, so even drop-down calls overwrite the selected code.
        setSelectChecked(exchange);

        // An AJAX drop-down call only needs IP lists, so it returns before any node is contacted.
        if (!StringUtils.isEmpty(ajaxAppName)) {
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // "*" takes every node, or a single node when ip names one; there is no comma splitting
        // here.
        if (appName.equals("*")) {
            List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appName, ip);
            List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
            List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList, threaddurationParam, isWebNode);
            // Dead locks come from the same fetched dumps, so a node that failed to answer
            // contributes neither threads nor dead locks.
            List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);

            // When there is nothing at all to show, the variant with a no-data heading is used;
            // the deadlock and thread sections then render as empty strings.
            if (sortedThreadDumpInfoList.isEmpty() && deadLockList.isEmpty()) {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList, "暂无数据")
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            } else {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList)
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            }
        } else {
            // appname and ip are paired by position. Example: appname=a,b with ip=h1 filters a by
            // h1 (which picks that node whatever its app), and b, having no partner, gets "*" and
            // so all of its nodes.
            String[] appNameArray = appName.split(",");
            String[] ipArray = ip.split(",");

            List<NodeInfo> filterNodeInfoList = new ArrayList<>();
            for (int i = 0; i < appNameArray.length; i++) {
                // Overlapping pairs can add the same node twice, and that node is then fetched and
                // listed twice.
                filterNodeInfoList.addAll(getFilteredNodeInfoList(nodeInfoList, appNameArray[i], i < ipArray.length ? ipArray[i] : "*"));
            }

            List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
            List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList, threaddurationParam, isWebNode);

            List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);

            // Same layout as the "*" branch; only the node selection above differs.
            if (sortedThreadDumpInfoList.isEmpty() && deadLockList.isEmpty()) {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList, "暂无数据")
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            } else {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList)
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            }
        }
        // The whole page is sent at once with status 202.
        sendResponse(exchange, stringBuilder.toString());
    }

    /**
     * Answers getIP in SCRIPT with JSON of the form {"ips":[...],"exceptionIps":[...]}. The field
     * names must match what the script reads.
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();
        try {
            // "*" lists every node IP in node order. An unknown app name gives an empty array,
            // because a Guava Multimap returns an empty collection for a missing key. exceptionIps
            // is [] until the first dump fetch has filled EXCEPTION_NODES.
            data.append("{\"ips\": ").append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList) : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName))).append(",\"exceptionIps\":").append(EXCEPTION_NODES.isEmpty() ? "[]" : JSONUtils.toString(EXCEPTION_NODES.get(0))).append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            logger.error("send response is failed.", e);
        }
    }

    /**
     * Precedence: a concrete ip wins over appName and yields a single-element list. Otherwise "*"
     * returns the caller's own list, not a copy, and any other name returns a new list of that
     * app's nodes.
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        if (!ip.equals("*")) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            // getNodeInfoByIp returns null when no node has this IP, so the list then holds one
            // null entry.
            filteredNodeInfoList.add(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        if (appName.equals("*")) {
            return nodeInfoList;
        }
        return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
    }

    /**
     * The Content-Length is the UTF-8 byte count, not the character count, because the page
     * contains multi-byte Chinese text. Status 202 is what ajaxGet in SCRIPT checks for, so
     * changing it would break getIP and getRemote.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; nothing may be written after this call.
        exchange.close();
    }

    /**
     * Runs on worker threads for each fetched node dump, before the dump joins the shared list. It
     * rewrites each display name into escaped text followed by HTML links, so the name is escaped
     * first and the anchors added afterwards stay intact.
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String showThreadName = threadDumpInfo.getShowThreadName();
            // A traced thread gets links to log query, trace view and a standalone dump view, all
            // keyed by node and trace id. An untraced thread gets only the standalone-view link.
            if (threadDumpInfo.getTraceId() != null) {
                threadDumpInfo.setShowThreadName(cleanXss(showThreadName)
                        + " ( <a class=\"review\" href=./#/logQuery-new?appName=" + nodeInfo.getAppName() + "&instanceId="
                        + nodeInfo.getInstanceId() + "&traceId=" + threadDumpInfo.getTraceId() + " target=view_window>"
                        + Resources.getString("查看日志", "NewThreadDumpHandler_11", "bos-eye")
                        + "</a> )"
                        + " ( <a class=\"review\" href=./#/trace-new?traceId=" + threadDumpInfo.getTraceId() + " target=view_window>"
                        + Resources.getString("查看调用链", "NewThreadDumpHandler_13", "bos-eye")
                        + "</a> )"
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName()
                        + "&ip=" + threadDumpInfo.getIp() + "&key=" + encodeQueryValue(showThreadName) + " target=view_window>"
                        + Resources.getString("打开新窗口查看", "NewThreadDumpHandler_14", "bos-eye")
                        + "</a> )");
            } else {
                // The standalone link's key is the raw thread name here, while the traced branch
                // uses the display name.
                threadDumpInfo.setShowThreadName(cleanXss(showThreadName)
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName()
                        + "&ip=" + threadDumpInfo.getIp() + "&key=" + encodeQueryValue(threadDumpInfo.getThreadName()) + " target=view_window>"
                        + Resources.getString("打开新窗口查看", "NewThreadDumpHandler_14", "bos-eye")
                        + "</a> )");
            }
        }
    }

    /**
     * Same rewrite as addOperateToThreadName but adds only the standalone-view link, and skips
     * entries whose thread name is null.
     */
    private void addShowToThreadName(AllThreadDumpInfo allThreadDumpInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getThreadName() != null) {
                String showThreadName = threadDumpInfo.getShowThreadName();
                if (threadDumpInfo.getTraceId() != null) {
                    threadDumpInfo.setShowThreadName(cleanXss(showThreadName)
                            + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip="
                            + threadDumpInfo.getIp() + "&key=" + encodeQueryValue(showThreadName) + " target=view_window>"
                            + Resources.getString("打开新窗口查看", "NewThreadDumpHandler_14", "bos-eye")
                            + "</a> )");
                } else {
                    threadDumpInfo.setShowThreadName(cleanXss(showThreadName)
                            + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip="
                            + threadDumpInfo.getIp() + "&key=" + encodeQueryValue(threadDumpInfo.getThreadName()) + " target=view_window>"
                            + Resources.getString("打开新窗口查看", "NewThreadDumpHandler_14", "bos-eye")
                            + "</a> )");
                }
            }
        }
    }

    /**
     * Builds the code that chooses the selected option in getThreadTypeSelectHTML. Examples:
     * live=true with threadname=http-request-pool gives 8|4|2 = 14. live=false with
     * threadname=RpcRequest gives 8|1 = 9. live=true with threadname=RpcRequest,http-request-pool
     * gives 15. No live and no threadname gives 12.
     */
    private void setSelectChecked(HttpExchange exchange) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        int value = 8;
        int live = 4;
        int webRequest = 2;
        int service = 1;
        if(params.get("live") != null && params.get("live").equals("true")) value |= live;
        if(params.get("threadname") != null && params.get("threadname").contains("http-request-pool")) value |= webRequest;
        if(params.get("threadname") != null && params.get("threadname").contains("RpcRequest") ) value |= service;
        // Later assignments override the bits above. Missing both parameters forces 12, and an MQ
        // consumer thread name forces 6, or 7 when live is true.
        if(params.get("live") == null && params.get("threadname") == null) value = 12;
        if(params.get("threadname") != null && (params.get("threadname").contains("MQConsumerChannelMonitor") || params.get("threadname").contains("RabbitMqAsyncConsumer"))) value = 6;
        if(params.get("live") != null && params.get("live").equals("true") && params.get("threadname") != null && (params.get("threadname").contains("MQConsumerChannelMonitor")|| params.get("threadname").contains("RabbitMqAsyncConsumer"))) value = 7;

        selected = value;
    }

    /**
     * Merges all nodes' threads into one list, longest-running first, then removes rows and
     * numbers what remains. The numbering runs last so the shown indices have no gaps after
     * filtering.
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList, int threaddurationParam, String isWebNode) {
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            // A node whose fetch failed or returned null simply contributes nothing.
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }

        // Sorts durations in descending numeric order, and an empty duration sorts after every
        // numeric one. Example: "300", "", "1200" become "1200", "300", "".
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            } else {
                return (int) (Long.parseLong(o2.getDuration()) - Long.parseLong(o1.getDuration()));
            }
        });

        // isWebNode is matched as a substring, so every IP that occurs inside it has its
        // http-request-pool threads removed.
        if (!isWebNode.isEmpty()) {
            // Iterating backwards keeps indices valid while removing.
            for (int i = threadDumpInfoList.size() - 1; i >= 0; i--) {
                if (isWebNode.contains(threadDumpInfoList.get(i).getIp()) && threadDumpInfoList.get(i).getThreadName().toLowerCase().contains("http-request-pool")) {
                    threadDumpInfoList.remove(i);
                }
            }
        }
        // A positive threshold keeps only threads with a numeric duration at least that long.
        // Example: with threshold 500, "1200" stays while "300" and "" are removed.
        if (threaddurationParam > 0) {
            for (int i = threadDumpInfoList.size() - 1; i >= 0; i--) {
                if (!threadDumpInfoList.get(i).getDuration().equals("") && threadDumpInfoList.get(i).getDuration() != null) {
                    int duration = Integer.parseInt(threadDumpInfoList.get(i).getDuration());
                    if (duration < threaddurationParam) {
                        threadDumpInfoList.remove(i);
                    }
                } else {
                    threadDumpInfoList.remove(i);
                }
            }
        }

        int index = 1;
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            // Example: after filtering, the display names become "1.<name>", "2.<name>" and so on,
            // in sorted order.
            threadDumpInfo.setShowThreadName(index + "." + threadDumpInfo.getShowThreadName());
            index++;
        }
        return threadDumpInfoList;
    }

    /**
     * Concatenates every node's deadlock entries in list order, skipping failed nodes and nodes
     * that reported none.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * Builds the per-node proxy URL from the node's monitor URL plus the current request's live,
     * threadname, key and excludeKey values, so each node applies the same filters locally.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        // An absent live parameter counts as true; a present one is true only when it equals
        // "true".
        boolean live = false;
        if (params.get("live") == null) {
            live = true;
        } else {
            if (params.get("live").equals("true")) live = true;
        }

        String threadName = params.get("threadname") == null ? "" : params.get("threadname");
        String key = params.get("key") == null ?  "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ?  "" : params.get("excludeKey");

        // Filter values go through NewThreadDumpHandler.encodeQueryValue, while the app name and
        // IP are appended as they are.
        return nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy"
                + "&appname=" + nodeInfo.getAppName() + "&ip=" + nodeInfo.getIp()
                + (live ? "&live=true" : "&live=false")
                + "&threadname=" + NewThreadDumpHandler.encodeQueryValue(threadName)
                + "&key=" + NewThreadDumpHandler.encodeQueryValue(key) + "&excludeKey=" + NewThreadDumpHandler.encodeQueryValue(excludeKey);
    }

    /**
     * ArrayListMultimap keeps every IP per app in insertion order, duplicates included.
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return multimap;
    }

    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, NodeInfo> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return multimap;
    }

    /**
     * Linear scan that returns the first node with an exactly equal IP, or null when none matches.
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * Keeps node order and duplicates; it feeds both the AJAX "*" answer and the title's IP list.
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * A HashSet, so the app options in the title appear in no fixed order.
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    /**
     * Fetches one node's dump JSON with the proxy header, passing 5000 and READ_TIME_OUT*1000
     * (60000 by default) to HttpClients.get. Any failure is rethrown wrapped, so the caller marks
     * the node as failed.
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * A null body yields null, which the caller skips without marking the node as failed. A parse
     * failure is logged and rethrown, which does mark it.
     */
    private AllThreadDumpInfo castThreadDumpInfoJsonToThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /**
     * Fans out one task per node on a pool of 4 and blocks until every task has counted down the
     * latch, so the method returns only after all nodes have answered or failed. The result list
     * is in completion order, not node order; the later sort makes that irrelevant. With an empty
     * node list the latch starts at 0 and await returns at once.
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList, HttpExchange exchange) {
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        // filled concurrently by the worker threads below
        Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();

        // The new set is published in slot 0 before any task runs, so failures recorded during
        // this fetch are visible to the title rendered right after and to later AJAX calls.
        if (EXCEPTION_NODES.isEmpty()) {
            EXCEPTION_NODES.add(exceptionNodes);
        } else {
            EXCEPTION_NODES.set(0, exceptionNodes);
        }

        try {
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                executorService.submit(() -> {
                    try {
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castThreadDumpInfoJsonToThreadDumpInfo(allThreadDumpInfoJson);
                        if (allThreadDumpInfo != null) {
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e1) {
                        // The failed node's IP is what the drop-downs colour red.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e1);
                    } finally {
                        // Counting down in finally keeps await from blocking forever when a task
                        // throws.
                        countDownLatch.countDown();
                    }
                });
            }
            try {
                // If interrupted, the wait stops early and the method returns whatever dumps
                // arrived so far.
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            // Shutdown lets any still-running tasks finish but accepts no new ones; a new pool is
            // created for every request.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * Renders each merged thread in order. A thread with a remote IP and port is laid out in two
     * columns: its own details on the left, and on the right a placeholder that getRemote fills
     * asynchronously from ./newremotethreaddump.
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                content.append("<div class=\"line1\">" + threadDumpInfo.getShowThreadName() + "</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
            } else {
                StringBuilder remoteContent = new StringBuilder();
                // The first UUID segment (8 hex digits) serves as a page-unique element id linking
                // the placeholder div to its inline getRemote call.
                String remoteId = UUID.randomUUID().toString().split("-")[0];
                remoteContent.append("<div id=").append(remoteId).append(" style=\"display: flex; align-items: flex-start\">").append("</div>")
                        .append("<script> getRemote('").append(remoteId).append("','").append(threadDumpInfo.getTraceId()).append("','").append(threadDumpInfo.getRemoteIPAndPort()).append("')</script>");

                content.append("<div style=\"display: flex; align-items: flex-start\">")
                        .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                        .append("<div class=\"line1\">" + threadDumpInfo.getShowThreadName() + "</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("</div>")
                        .append(remoteContent)
                        .append("</div><br>");
            }

        }
        return content.toString();
    }

    /**
     * Always shows the instance IP and app. The timing line, the optional URL, user, tenant, form
     * and action rows, and the statistics block appear only when a start time is present. Text
     * that comes from the node is escaped with cleanXss, except the start time and duration.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info = "<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程信息", "NewThreadDumpHandler_10", "bos-eye") + "]" + "</div>";
        String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                + Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye") + ": " + cleanXss(threadDumpInfo.getIp()) + ","
                + "&nbsp;&nbsp;" + Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye") + ": "
                + cleanXss(threadDumpInfo.getAppName()) + "</div>";
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-eye") + ": "
                    + threadDumpInfo.getStartTime() + ","
                    + "&nbsp;&nbsp;" + Resources.getString("已运行", "ThreadDumpHandler_2", "bos-eye") + ": "
                    + threadDumpInfo.getDuration()
                    + Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye")
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl()))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName()))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + cleanXss(threadDumpInfo.getTenantId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction()))
                    + "</div>" +
                    (threadDumpInfo.getThreadTraceStatList() == null || threadDumpInfo.getThreadTraceStatList().size() == 0 ? "" : "<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-eye") + "]</div>" + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()));
        }

        return info + content;
    }

    /**
     * 清洗msg中的html代码
     */
    private String cleanXss(String msg) {
        if (!StringUtils.isEmpty(msg)) {
            msg = msg.replaceAll("'", "&#39;");
            msg = msg.replaceAll("<", "&lt;");
            msg = msg.replaceAll(">", "&gt;");
            msg = msg.replaceAll("\"", "&quot;");
            msg = msg.replaceAll("'", "&#x27;");
            msg = msg.replaceAll("/", "&#x2f;");
        }
        return msg;
    }

    /**
     * Form-encodes the value as UTF-8 and then turns the "+" used for spaces into "%20". Example:
     * "pool 1" becomes "pool%201". Null returns null. UTF-8 is a charset every Java platform must
     * support, so the fallback to the raw value is not expected to run.
     */
    private String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Renders one "current method" section per span, showing start time, elapsed time and the
     * executed method, then each detail pair except the one keyed "service". An empty span list
     * renders nothing.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // The id is shared by three elements: the link (id), the dialog (id-modal) and its
            // close button (id-span). openModal in SCRIPT derives the last two from the first.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[")
                    .append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-eye"))
                    .append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-eye")).append(": ")
                    .append(memSpanInfo.getMethodStartTime()).append(",&nbsp;&nbsp;")
                    .append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-eye")).append(": ")
                    .append(memSpanInfo.getMethodDuration())
                    .append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-eye"))
                    .append("</div>")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye"))
                    .append(": ");

            // A method text containing "[" is shown inline only up to that bracket, and the full
            // text goes into a modal dialog. Example: "a.b.C.run[x=1]" shows "a.b.C.run" plus a
            // view link. The three closing divs end the modal content, the modal and the open
            // line3 row.
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content.append(cleanXss(memSpanInfo.getExecuteMethod().substring(0, memSpanInfo.getExecuteMethod().indexOf("["))))
                        .append("<a id=").append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(查看)&nbsp;&nbsp;</a>")
                        .append("<div id=").append(btnId).append("-modal class=\"modal\"><div class=\"modal-content\"><span id=").append(btnId).append("-span class=\"close\">&times;</span>")
                        .append("<div>").append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye")).append("</div>")
                        .append("<div>").append(cleanXss(memSpanInfo.getExecuteMethod())).append("</div>")
                        .append("</div></div></div>");
            } else {
                content.append(cleanXss(memSpanInfo.getExecuteMethod())).append("</div>");
            }

            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    if (!"service".equals(detail.getKey())) {
                        content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                            .append("[").append(cleanXss(detail.getKey())).append("]: ").append(cleanXss(String.valueOf(detail.getValue())))
                            .append("</div>");
                    }

                }
            }
        }
        return content.toString();
    }

    /**
     * One row per statistic type, giving the execution count, total time and average time in
     * milliseconds.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(threadTraceStat.getType()).append(": ")
                    .append(Resources.getString("执行次数", "NewThreadDumpHandler_1", "bos-eye"))
                    .append(": ").append(threadTraceStat.getExecCount())
                    .append(",&nbsp;&nbsp;")
                    .append(Resources.getString("总时间", "NewThreadDumpHandler_2", "bos-eye"))
                    .append(": ").append(threadTraceStat.getTotalDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye"))
                    .append(",&nbsp;&nbsp;")
                    .append(Resources.getString("平均时间", "NewThreadDumpHandler_3", "bos-eye"))
                    .append(": ").append(threadTraceStat.getAvgDuration()).append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye"))
                    .append("</div>");
        }
        return content.toString();
    }

    /**
     * Shows the first rowParam frames and wraps the rest in a hidden div that the toggle link and
     * showAllMore can reveal. An empty stack renders nothing, not even the header.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[")
                .append(Resources.getString("线程堆栈", "ThreadDumpHandler_12", "bos-eye"))
                .append("]</div>");
        // rowParamToInt guarantees at least 1, so the countdown starts positive and reaches 0
        // exactly once.
        int line = rowParam;
        String divId = UUID.randomUUID().toString().split("-")[0];
        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ")
                    .append(cleanXss(stackTrace))
                    .append("</div>");
            // Example: with rowParam=20 and 25 frames, the 20th frame drops line to 0 and opens
            // div hide-<id>. Frames 21–25 land inside it, and line ends at -5.
            if (--line == 0) {
                formatStackTrace.append("<div id=hide-" + divId + " name='hide' style=\"display: none\">");
            }
        }
        // A non-positive line means the hidden div was opened, so it is closed here and followed
        // by the toggle link. showMore takes its id "more-<id>", strips the first four characters
        // and finds "hide-<id>". With exactly rowParam frames, the hidden div is empty but the
        // link still appears.
        if (line <= 0) {
            formatStackTrace.append("</div>&nbsp;&nbsp;" + "<a class=\"review\" href=\"javascript:void(0);\" style=\"font-size:14px;\" "
                    + "onclick=\"showMore(this.id)\" id=more-" + divId + " name='more'>展开</a><br>");
        }
        return formatStackTrace.toString();
    }

    /**
     * Emits a red banner followed by the deadlock entries appended as received; with no entries
     * the section is omitted entirely.
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * Builds thread-type and live-thread checkboxes whose checked state comes from the flags that
     * handle0 set from the current query.
     */
    private String getThreadTypeSelectHTMLNew() {
        String webThread = "线程类型: <label for=\"webThread\">WEB线程</label>"
                + "<input type=\"checkbox\" name=\"webThread\" id=\"webThread\" "
                + "value=\"true\" " + (webThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";
        String serviceThread = "<label for=\"serviceThread\">服务线程</label>"
                + "<input type=\"checkbox\" name=\"serviceThread\" id=\"serviceThread\" "
                + "value=\"true\" " + (serviceThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";
        String MQconsumerThread = "<label for=\"MQconsumerThread\">MQ消费线程</label>"
                + "<input type=\"checkbox\" name=\"MQconsumerThread\" id=\"MQconsumerThread\" "
                + "value=\"true\" " + (MQconsumerThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">"
                + "<br>";
        String threadSelect = webThread + serviceThread + MQconsumerThread;

        String isLive = "活跃线程:<input type=\"checkbox\" name=\"isLive\" id=\"isLive\" "
                + "value=\"true\" " + (isLiveParam ? "checked" : "") + " style=\"zoom: 150%;\">";

        return threadSelect + isLive;
    }

    /**
     * Picks the thread-type option to mark selected from the selected code. Each case matches a
     * sum from setSelectChecked: 8 all, 9 service, 10 web, 11 web and service, 13 live service, 14
     * live web, 15 live web and service, 6 and 7 MQ. Any other value, including the default 12,
     * marks the all-live option.
     */
    private String getThreadTypeSelectHTML() {
        String select = Resources.getString("线程类型", "NewThreadDumpHandler_7", "bos-eye");
        String options;
        switch (selected) {
            case 6:
            options = "<select name=allThread style=\"width: 160;\">\n" +
                    "            <option value=true&live=false>所有线程</option>\n" +
                    "            <option value=true&live=true>所有活跃线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false selected>所有MQ消费线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                    "        </select>";
            break;
            case 7:
            options = "<select name=allThread style=\"width: 160;\">\n" +
                    "            <option value=true&live=false>所有线程</option>\n" +
                    "            <option value=true&live=true>所有活跃线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true selected>所有活跃MQ消费线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                    "        </select>";
            break;
            case 8:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false selected>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            case 9:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false selected>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;
            case 10:
               options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false selected>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
               break;

            case 11:
            options = "<select name=allThread style=\"width: 160;\">\n" +
                    "            <option value=true&live=false>所有线程</option>\n" +
                    "            <option value=true&live=true>所有活跃线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=false selected>所有WEB和服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                    "        </select>";
            break;

            case 13:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true selected>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;

            case 14:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true selected>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;


            case 15:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>所有线程</option>\n" +
                        "            <option value=true&live=true>所有活跃线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true selected>所有活跃WEB和服务线程</option>\n" +
                        "        </select>";
                break;

            default:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                    "            <option value=true&live=false>所有线程</option>\n" +
                    "            <option value=true&live=true selected>所有活跃线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=false>所有WEB线程</option>\n" +
                    "            <option value=true&threadname=http-request-pool&live=true>所有活跃WEB线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=false>所有服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest&live=true>所有活跃服务线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>所有MQ消费线程</option>\n" +
                    "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>所有活跃MQ消费线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>所有WEB和服务线程</option>\n" +
                    "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>所有活跃WEB和服务线程</option>\n" +
                    "        </select>";
            break;
        }

        return select + options;
    }



    /**
     * Builds the page head: title, CSS, SCRIPT, an empty GET form targeting ./threadmonitor, and
     * the floating links. It also assembles app and IP option lists from the current params and
     * the failed-node set.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = Resources.getString("线程监控", "ThreadDumpAllHandler_1", "bos-eye");
        String APP_NAME = Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye");
        String IP = Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye");

        getThreadTypeSelectHTML();
        getThreadTypeSelectHTMLNew();

        Multimap<String, String> appNameAndNodeInfoMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;

        // With "*" the IP list covers every node; otherwise only the chosen app's IPs are used,
        // which is empty for an unknown app.
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=* selected=selected>" + "全部" + "</option>");
        } else {
            ipList = new ArrayList<>(appNameAndNodeInfoMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=*>" + "全部" + "</option>");
        }
        for (String appName : appNameSet) {
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\" id=ip><option value=* selected=selected>" + "全部" + "</option>");
        } else {
            ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\" id=ip><option value=*>" + "全部" + "</option>");
        }

        for (String ip : ipList) {
            // Reads slot 0 directly, so EXCEPTION_NODES must already hold a set. handle0
            // guarantees that by always fetching dumps before rendering the title.
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
                }
            }
        }
        ipSelect.append("</select>");

        return new StringBuilder().append("<title>").append(title).append("</title>")
                .append(CSS_threadMonitor)
                .append(SCRIPT)
                .append("<form name=input action=./threadmonitor method=get></form>")
                .append("<div class=\"go-top\">\n" +
                        "    <a href=\"#\">返回顶部</a>\n" +
                        "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">展开全部</a>\n" +
                        "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">收起全部</a>\n" +
                        "</div>")
                .toString();

    }

    /**
     * Same head as the one-argument version, plus a centred heading with the given text. handle0
     * uses it when there are neither threads nor dead locks to show.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList, String appNameByTitle) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = Resources.getString("线程监控", "ThreadDumpAllHandler_1", "bos-eye");
        String APP_NAME = Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye");
        String IP = Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye");

        getThreadTypeSelectHTML();
        getThreadTypeSelectHTMLNew();

        Multimap<String, String> appNameAndNodeInfoMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;

        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=* selected=selected>" + "全部" + "</option>");
        } else {
            ipList = new ArrayList<>(appNameAndNodeInfoMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> <option value=*>" + "全部" + "</option>");
        }
        for (String appName : appNameSet) {
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\" id=ip><option value=* selected=selected>" + "全部" + "</option>");
        } else {
            ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\" id=ip><option value=*>" + "全部" + "</option>");
        }

        for (String ip : ipList) {
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
                }
            }
        }
        ipSelect.append("</select>");

        return new StringBuilder().append("<title>").append(title).append("</title>")
                .append("<center><h3>").append(appNameByTitle).append("</h3></center>")
                .append(CSS_threadMonitor)
                .append(SCRIPT)
                .append("<form name=input action=./threadmonitor method=get></form>")
                .append("<div class=\"go-top\">\n" +
                        "    <a href=\"#\">返回顶部</a>\n" +
                        "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">展开全部</a>\n" +
                        "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">收起全部</a>\n" +
                        "</div>")
                .toString();
    }

    /**
     * Parses the row parameter, falling back to 20 for null, non-numeric, zero or negative input.
     * Integer.parseInt throws on null, and the catch turns that into the default.
     */
    private int rowParamToInt(String rowParam) {
        int row = 20;
        try {
            int parseRow = Integer.parseInt(rowParam);
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            return row;
        }
    }
}

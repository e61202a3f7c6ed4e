/*
 * Serves an HTML page that gathers thread dumps from one or more cluster nodes and shows every
 * thread from all of them in one list, longest-running first. Each request first copies its
 * appname, ip and key query values into instance fields. If ajaxAppName is present, the request is
 * answered with a JSON list of IPs for the drop-down and nothing else happens. Otherwise the
 * target nodes are picked and each node's dump JSON is fetched in parallel through its monitor
 * proxy URL. Thread names get log and trace links, all threads are merged and sorted by duration,
 * and the page is written with status 202. Nodes whose fetch fails go into the shared
 * EXCEPTION_NODES slot, which both the page and the drop-down endpoint read to colour those IPs
 * red.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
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
 * The instance fields are written by handle0 at the start of every request and then read by
 * getAccessUrlOfNodeInfo, titleToHTML and the empty-result renderer later in the same call. Those
 * helpers therefore depend on handle0 having assigned the fields first.
 */
public class ShowThreadDumpInfo extends AbstractHttpHandler {
    /**
     * Sent, together with PROXY_HEADER_VALUE, as a request header on every node fetch in
     * getThreadDumpInfoJsonFromUrl.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(ShowThreadDumpInfo.class);
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;
    /**
     * Read timeout in seconds for node fetches, taken from the monitor.proxy.readtimeout system
     * property with a default of 60. It is multiplied by 1000 at the point of use, so 60 becomes a
     * 60000 ms read timeout. A non-integer property value makes Integer.parseInt throw while the
     * class is being initialised.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    /**
     * Used as a single slot: index 0 holds the set of IPs whose fetch failed in the most recent
     * fetch round. The field is static, so every handler instance and the AJAX drop-down endpoint
     * see the same set. The list stays empty until the first page request runs a fetch, and
     * ajaxDropDownHandle then reports an empty exceptionIps array.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new ArrayList<>();

    /**
     * Value of the appname query parameter; "*" means every application in getFilteredNodeInfoList
     * and titleToHTML.
     */
    private String appNameParam = "";
    /**
     * Value of the ip query parameter; "*" means no single-node filter, and any other value
     * selects exactly the node with that IP.
     */
    private String ipParam = "";
    /**
     * Read only by the switch in getThreadTypeSelectHTML and never reassigned here. The initial 12
     * has no case of its own, so it falls to the default branch, which marks the all-threads
     * option as selected.
     */
    private int selected = 12;
    /**
     * Value of the key query parameter. It is forwarded URL-encoded to every node as the key
     * filter and echoed, escaped, on the empty-result page.
     */
    private String keyParam = "";

    String CSS_showthread = "<style>\n" +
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
            "    }    " +
            ".go-top a:hover {\n" +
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
     * Client-side helpers sent with every page. getIP requests ./newthreaddump?ajaxAppName=...,
     * keeps only the first option of the ip select, and appends one option per returned IP, red
     * when the IP is in exceptionIps. ajaxGet calls back only on status 202, the status
     * sendResponse always uses. showMore and showLess toggle the element whose id is "hide" plus
     * the caller id without its first four characters, so id more12 targets hide12. showAllMore
     * and showAllLess copy the NodeList into an array before renaming, because getElementsByName
     * returns a live list that would shrink during the loop. getRemote fills a div from
     * ./newremotethreaddump.
     */
    private static final String SCRIPT = "<script>\n" +
            "    function getIP(appName) {\n" +
            "        var url = \"./newthreaddump?ajaxAppName=\" + appName;\n" +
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
            "function reloadPage(){\n" +
            "    window.location.reload();\n" +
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
     * Floating buttons that scroll back to the top and call showAllMore and showAllLess from
     * SCRIPT to expand or collapse every section at once.
     */
    private static final String FLOAT = "<div class=\"go-top\">\n" +
            "    <a href=\"#\">返回顶部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">展开全部</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">收起全部</a>\n" +
            "</div>";

    /**
     * Entry point for each request. The ajax branch returns early. Otherwise the order is: filter
     * the nodes, fetch the dumps (which also refreshes EXCEPTION_NODES), sort, render and send.
     * titleToHTML must run after the fetch because it reads EXCEPTION_NODES.get(0).
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Loaded once and used twice: filtered down for fetching, and passed whole to titleToHTML
        // so the selectors can list nodes outside the current filter.
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String appNameParam1 = params.get("appname");
        String IPParam1 = params.get("ip");
        String threadNameParam1 = params.get("key");
        String ajaxAppName = params.get("ajaxAppName");

        // The values are stored in fields rather than passed as arguments because the URL builder
        // and the HTML builders read them directly.
        appNameParam = appNameParam1;
        ipParam = IPParam1;
        keyParam = threadNameParam1;

        // The drop-down refresh returns before any remote fetch, so it is cheap. The exception IPs
        // it reports come from the last page load, not from this request.
        if (!StringUtils.isEmpty(ajaxAppName)) {
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }

        // Decides which nodes are queried. A concrete ip wins over appname, as traced in
        // getFilteredNodeInfoList.
        List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appNameParam, ipParam);

        // Blocks until every selected node has answered, failed or timed out.
        List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
        // Flattens the per-node dumps into one list ordered by thread duration, with threads that
        // have no duration placed last.
        List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList);
        createDeadLockList(allThreadDumpInfoList);

        String data = "";
        // The empty-state page is chosen when no thread came back at all, for example when every
        // node failed or the filter matched no node. It shows the requested key, IP and app
        // instead of a list.
        if (sortedThreadDumpInfoList == null || sortedThreadDumpInfoList.isEmpty()) {
            data = "<font face=\"Helvetica Neue\">"
                    + titleToHTML(nodeInfoList)
                    + threadDumpInfoListToHTML()
                    + "</font>";
        } else {
            data = "<font face=\"Helvetica Neue\">"
                    + titleToHTML(nodeInfoList)
                    + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                    + "</font>";
        }
        // Writes the assembled page with status 202 and closes the exchange.
        sendResponse(exchange, data);
    }

    /**
     * Answers the drop-down AJAX call with JSON of the form {"ips": [...], "exceptionIps": [...]},
     * which getIP in SCRIPT parses. For "*" the ips array holds every node's IP in the sorted node
     * order. Otherwise it holds the IPs of that app from the multimap, and an unknown app name
     * gives an empty collection from Guava's Multimap.get. A failed write is only logged, since
     * handle0 returns right after this call.
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        List<NodeInfo> nodeInfoList = ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();
        try {
            // exceptionIps is the failure set of the most recent fetch round, shared across all
            // requests, not one computed for this request.
            data.append("{\"ips\": ")
                    .append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList) : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName)))
                    .append(",\"exceptionIps\":")
                    .append(EXCEPTION_NODES.isEmpty() ? "[]" : JSONUtils.toString(EXCEPTION_NODES.get(0)))
                    .append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            logger.error("send response is failed.", e);
        }
    }

    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        // A concrete IP always yields a one-element list built from the first node with that IP.
        if (!ip.equals("*")) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            filteredNodeInfoList.add(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        if (appName.equals("*")) {
            return nodeInfoList;
        }
        return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
    }

    /**
     * Status 202 is used instead of 200, and ajaxGet in SCRIPT tests for exactly 202, so changing
     * the status here stops the AJAX callbacks from firing. The length header is the byte count of
     * the UTF-8 encoding. Each Chinese character takes three bytes, so a string of 10 such
     * characters needs 30.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange completes the response; nothing may be written to it afterwards.
        exchange.close();
    }

    /**
     * Called once per node dump in the worker thread, before the dump is added to the shared
     * result list. It appends, in place, a log-query link and a call-chain link to every thread
     * that has a trace id, and leaves threads without one unchanged. The log link carries the app
     * name and instance id of the node the dump came from, not the values stored on the thread,
     * and both links open in the named window view_window.
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getTraceId() == null) {
                continue;
            }
            threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                    + " ( " + "<a class=\"review\" href=./#/logQuery-new?appName="
                    + nodeInfo.getAppName() + "&instanceId=" + nodeInfo.getInstanceId() + "&traceId="
                    + threadDumpInfo.getTraceId()
                    + " target=view_window>" + Resources.getString("查看日志", "NewThreadDumpHandler_11", "bos-eye") + "</a> ) ( <a class=\"review\" href=./#/trace-new?traceId="
                    + threadDumpInfo.getTraceId() + " target=view_window>"
                    + Resources.getString("查看调用链", "NewThreadDumpHandler_13", "bos-eye") + "</a> )");
        }
    }

    /**
     * Appends a link that reopens this handler filtered to the thread's own app and IP, with its
     * thread name as key. Threads with no name are left unchanged.
     */
    private void addShowToThreadName(AllThreadDumpInfo allThreadDumpInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getThreadName() == null) {
                continue;
            }
            threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName() + " ( "
                    + "<a class=\"review\" href=./ShowThreadDumpInfo?appname="
                    + threadDumpInfo.getAppName() + "&ip=" + threadDumpInfo.getIp()
                    + "&key=" + threadDumpInfo.getThreadName()
                    + " target=view_window>" + Resources.getString("打开新窗口查看", "NewThreadDumpHandler_14", "bos-eye") + "</a> )");
        }
    }

    //根据线程堆栈执行时长对所有节点堆栈进行排序
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        // A new list collects the threads of every node dump, so the source dumps keep their own
        // order.
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            // Null entries in the input list are skipped.
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        // Empty durations sort last and all others sort in descending numeric order. For example,
        // durations "500", "1200" and "" end up as 1200, 500, "". A non-numeric, non-empty
        // duration makes Long.parseLong throw out of the sort.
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
        return threadDumpInfoList;
    }

    /**
     * Concatenates every node's deadlock entries in the order the dumps sit in the list, skipping
     * null dumps and dumps with a null list.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo == null) {
                continue;
            }
            if (allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * Builds the proxy URL on the node's own monitor base, getMonitorUrl(false), pointing at
     * newthreaddumpproxy. The request's appname, ip and key are forwarded, live is fixed to false,
     * and threadname and excludeKey are left empty. String.valueOf turns a missing key into the
     * text "null" before it is encoded by NewThreadDumpHandler.encodeQueryValue.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = true;
        String threadName = "";
        String key = NewThreadDumpHandler.encodeQueryValue(String.valueOf(keyParam));
        String excludeKey = "";
        return nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname=" + appNameParam
                + "&ip=" + ipParam + "&live=false&threadname=" + threadName + "&key=" + key
                + "&excludeKey=" + excludeKey;
    }

    /**
     * Maps each app name to its nodes' IPs in node order. ArrayListMultimap keeps duplicates, so
     * two nodes with the same IP under one app yield that IP twice.
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return multimap;
    }

    /**
     * Same grouping as createAppNameAndIpMultimap, but it keeps the whole NodeInfo so the filtered
     * nodes can be fetched directly.
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, NodeInfo> multimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            multimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return multimap;
    }

    /**
     * Linear scan that returns the first node whose IP equals the argument, or null when no node
     * matches.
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
     * One entry per node in node order, so duplicate IPs are kept and the list size always equals
     * the node count.
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * Distinct app names. HashSet iteration order is unspecified, so the app options are not
     * guaranteed to follow the sorted node order.
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    // 调用获取线程堆栈信息的URL地址
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        // Each fetch builds a new header map holding only the proxy header pair.
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            // Uses a 5000 ms connect timeout and a READ_TIME_OUT * 1000 ms read timeout. Any
            // failure is rethrown as a checked Exception, so the worker's catch block marks the
            // node as failed.
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Null JSON gives a null result without any error, and the worker then skips that node without
     * marking it as failed. A parse failure is logged and rethrown, so the node's IP ends up in
     * the exception set.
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
     * Uses a new pool of at most four threads per request, so with ten nodes at most four fetches
     * run at once while the rest queue. Results are added in completion order to a
     * CopyOnWriteArrayList so workers can add without locking. Their order does not matter because
     * createSortedThreadDumpInfoList sorts them afterwards.
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList, HttpExchange exchange) {
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // One count per node. With an empty node list the count is zero and await returns at once
        // with an empty result.
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        // filled concurrently by the worker threads
        Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();
        // The new set is installed before any task is submitted, so it replaces the previous
        // round's failures. The page and later AJAX calls then see only the failures from this
        // round.
        if (EXCEPTION_NODES.isEmpty()) {
            EXCEPTION_NODES.add(exceptionNodes);
        } else {
            EXCEPTION_NODES.set(0, exceptionNodes);
        }
        try {
            for (final NodeInfo filteredNodeInfo : filterNodeInfoList) {
                executorService.submit(() -> {
                    try {
                        // Each task reads the request's filter fields and builds the URL for its
                        // own node.
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castThreadDumpInfoJsonToThreadDumpInfo(allThreadDumpInfoJson);
                        if (allThreadDumpInfo != null) {
                            // Links are added before the dump is made visible in the result list,
                            // so the renderer never sees an undecorated dump from a successful
                            // fetch.
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // The failing node's IP is recorded so the IP selector and the AJAX list
                        // can colour it red.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e);
                    } finally {
                        // Counting down in finally keeps the latch moving on both success and
                        // failure. Without it, one failing node would leave await blocked forever.
                        countDownLatch.countDown();
                    }
                });
            }
            try {
                // On interruption the error is logged and whatever dumps have already arrived are
                // returned.
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            // shutdown accepts no new tasks but lets queued ones finish, and the pool threads then
            // end.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * Empty-state body. It echoes the key, IP and app the user asked for, each passed through
     * cleanXss, followed by a no-data heading.
     */
    private String threadDumpInfoListToHTML() {
        String content = "<div class=\"line1\">" + cleanXss(keyParam) + "</div>\n" +
                "<div class=\"line2\">&nbsp;&nbsp;[线程信息]</div>\n" +
                "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;实例IP: " + cleanXss(ipParam) + ",&nbsp;&nbsp;微服务: " + cleanXss(appNameParam) + "</div>\n" +
                "<div><h2>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;暂无数据</h2></div>";
        return content;
    }

    /**
     * Renders each thread in the given order. A thread with no remote address becomes one stacked
     * block. A thread with a remote address becomes a flex row: the local block, 900px wide, sits
     * on the left, and on the right a placeholder div is filled in the browser by getRemote.
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                // showThreadName is appended without escaping because it carries the link markup
                // added by addOperateToThreadName.
                content.append("<div class=\"line1\">")
                        .append(threadDumpInfo.getShowThreadName())
                        .append("</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
                continue;
            }
            StringBuilder remoteContent = new StringBuilder();
            // The first group of a random UUID, eight hex characters, gives the placeholder div an
            // id that the inline getRemote call then targets.
            String remoteId = UUID.randomUUID().toString().split("-")[0];
            remoteContent.append("<div id=").append(remoteId).append(" style=\"display: flex; align-items: flex-start\">")
                    .append("</div>")
                    .append("<script> getRemote('").append(remoteId).append("','")
                    .append(cleanXss(threadDumpInfo.getTraceId())).append("','").append(cleanXss(threadDumpInfo.getRemoteIPAndPort())).append("')</script>");

            content.append("<div style=\"display: flex; align-items: flex-start\">")
                    .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                    .append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")
                    .append(getFormatThreadStatisticInfo(threadDumpInfo))
                    .append(getFormatMemSpanInfo(threadDumpInfo))
                    .append(getFormatStackTrace(threadDumpInfo))
                    .append("</div>")
                    .append(remoteContent)
                    .append("</div><br>");
        }
        return content.toString();
    }

    /**
     * The heading and the IP/app line are always emitted. The start time, duration and any
     * optional URL, user, tenant, form and action lines appear only when startTime is non-empty.
     * Inside that block each optional line is added only when its value is non-empty. The
     * thread-statistics section is appended only when the stat list is non-null and non-empty.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info = "<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程信息", "NewThreadDumpHandler_10", "bos-eye") + "]</div>";
        String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye") + ": "
                + cleanXss(threadDumpInfo.getIp()) + ",&nbsp;&nbsp;"
                + Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye") + ": " + cleanXss(threadDumpInfo.getAppName()) + "</div>";
        // A thread without a start time shows only its IP and app line, without duration or
        // statistics.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + Resources.getString("启动时间", "ThreadDumpHandler_1", "bos-eye")
                    + ": " + threadDumpInfo.getStartTime() + ",&nbsp;&nbsp;"
                    + Resources.getString("已运行", "ThreadDumpHandler_2", "bos-eye") + ": " + threadDumpInfo.getDuration()
                    + Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye")
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl())
                    ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl()))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName())
                    ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName()))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId())
                    ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + cleanXss(threadDumpInfo.getTenantId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId())
                    ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction())
                    ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction()))
                    + "</div>"
                    + (null == threadDumpInfo.getThreadTraceStatList() || threadDumpInfo.getThreadTraceStatList().size() == 0
                    ? ""
                    : "<div class=\"line2\">&nbsp;&nbsp;[" + Resources.getString("线程统计", "ThreadDumpHandler_5", "bos-eye") + "]</div>" + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()));
        }
        return info + content;
    }

    /**
     * Replaces ', <, >, " and / with HTML entities. For example, a<b>/x becomes a&lt;b&gt;&#x2f;x,
     * and it's becomes it&#39;s. Null and empty input come back unchanged. None of the five
     * characters is special in a regular expression, so replaceAll matches them literally.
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
     * One section per span: the start time and duration, then the executed method, then its detail
     * pairs. An empty span list gives an empty string.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // Random id shared by the show link, the modal (id plus "-modal") and its close button
            // (id plus "-span"). openModal in SCRIPT derives the last two from the link's id.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[")
                    .append(Resources.getString("当前方法", "ThreadDumpHandler_7", "bos-eye")).append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(Resources.getString("开始时间", "ThreadDumpHandler_8", "bos-eye")).append(": ")
                    .append(memSpanInfo.getMethodStartTime())
                    .append(",&nbsp;&nbsp;").append(Resources.getString("已执行", "ThreadDumpHandler_9", "bos-eye"))
                    .append(": ").append(memSpanInfo.getMethodDuration())
                    .append(Resources.getString("毫秒", "ThreadDumpHandler_10", "bos-eye"))
                    .append("</div>")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye"))
                    .append(": ");
            // A method text containing "[" is shortened inline to the part before the first "[".
            // The full text stays reachable through a pop-up. For example, foo.bar[args] shows
            // foo.bar plus a link that opens a modal with foo.bar[args].
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content.append(cleanXss(memSpanInfo.getExecuteMethod().substring(0, memSpanInfo.getExecuteMethod().indexOf("[")))).append("<a id=")
                        .append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(查看)&nbsp;&nbsp;</a>")
                        .append("<div id=").append(btnId).append("-modal class=\"modal\"><div class=\"modal-content\"><span id=")
                        .append(btnId).append("-span class=\"close\">&times;</span><div>")
                        .append(Resources.getString("执行方法", "ThreadDumpHandler_11", "bos-eye")).append("</div><div>")
                        .append(cleanXss(memSpanInfo.getExecuteMethod())).append("</div></div></div></div>");
            } else {
                content.append(cleanXss(memSpanInfo.getExecuteMethod()))
                        .append("</div>");
            }

            // Every detail pair is printed as [key]: value, except entries whose key is "service".
            // String.valueOf renders a null value as "null".
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            // A span without details moves straight on to the next span.
            if (details.size() == 0) {
                continue;
            } else {
                for (KeyValueEntity detail : details) {
                    if ("service".equals(detail.getKey())) {
                        continue;
                    }
                    content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                            .append("[").append(cleanXss(detail.getKey())).append("]: ")
                            .append(cleanXss(String.valueOf(detail.getValue()))).append("</div>");
                }
            }
        }
        return content.toString();
    }

    /**
     * One line per statistic, giving its type, execution count, total time and average time in
     * milliseconds, each label localised through Resources.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(threadTraceStat.getType()).append(": ")
                    .append(Resources.getString("执行次数", "NewThreadDumpHandler_1", "bos-eye")).append(": ")
                    .append(threadTraceStat.getExecCount())
                    .append(",&nbsp;&nbsp;").append(Resources.getString("总时间", "NewThreadDumpHandler_2", "bos-eye"))
                    .append(": ").append(threadTraceStat.getTotalDuration())
                    .append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye"))
                    .append(",&nbsp;&nbsp;").append(Resources.getString("平均时间", "NewThreadDumpHandler_3", "bos-eye"))
                    .append(": ").append(threadTraceStat.getAvgDuration())
                    .append(Resources.getString("毫秒", "ThreadDumpHandler_3", "bos-eye"))
                    .append("</div>");
        }
        return content.toString();
    }

    /**
     * Emits a heading and then one "at" line per frame, each escaped by cleanXss. An empty frame
     * list gives an empty string, so the heading appears only when at least one frame exists.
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
        String divId = UUID.randomUUID().toString().split("-")[0];

        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ")
                    .append(cleanXss(stackTrace)).append("</div>");
        }
        return formatStackTrace.toString();
    }

    /**
     * An empty list yields an empty string. Otherwise a red warning line is followed by the
     * entries concatenated as they are, with no separator added between them.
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
     * selected decides which option carries the selected attribute. 6 marks MQ consumer threads, 7
     * live MQ consumer threads, 8 all live threads, 9 service threads, 10 web threads, 11 web plus
     * service threads, 13 live service threads, 14 live web threads and 15 live web plus service
     * threads. Any other value, including the initial 12, marks all threads. Option values are
     * query fragments such as true&threadname=RpcRequest&live=false.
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
        }
        return select + options;
    }

    /**
     * Builds the top of the page: the title, the centred heading, the style sheet, the script and
     * a refresh button that reloads the page.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        // App names are drawn from every node, so the app selector lists all applications even
        // when the current request is filtered.
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = Resources.getString("线程监控", "ThreadDumpAllHandler_1", "bos-eye");
        String APP_NAME = Resources.getString("微服务", "NewThreadDumpHandler_8", "bos-eye");
        String IP = Resources.getString("实例IP", "NewThreadDumpHandler_9", "bos-eye");
        StringBuilder appNameSelect;
        StringBuilder ipSelect;
        List<String> ipList;
        Multimap<String, String> appNameAndNodeInfoMultimap = createAppNameAndIpMultimap(nodeInfoList);
        // With appname "*", the IP options cover every node. Otherwise they cover only the nodes
        // of the requested app.
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\">");
        } else {
            ipList = new ArrayList<>(appNameAndNodeInfoMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\"");
        }
        // The option whose value equals the requested app name is marked selected.
        for (String appName : appNameSet) {
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");
        ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\">");
        for (String ip : ipList) {
            // EXCEPTION_NODES.get(0) always exists here because handle0 runs the fetch round,
            // which fills the slot, before calling this method. IPs whose fetch failed in that
            // round get red options.
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>").append(ipParam).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ipParam).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected>").append(ipParam).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ipParam).append("</option>");
                }
            }
        }
        ipSelect.append("</select>");
        // Search form made of the two selectors, a key input and a submit button. keyParam passes
        // through cleanXSSParam before it is placed inside the single-quoted value attribute.
        String HTMLformate = ("&nbsp;&nbsp;")
                + appNameSelect + ipSelect
                + "&nbsp;&nbsp;" + Resources.getString("包含关键字", "NewThreadDumpHandler_5", "bos-eye") + ":&nbsp;"
                + "<input type=text name=key style=\"width: 150\" value=\'" + cleanXSSParam(keyParam) + "\'>"
                + "&nbsp;&nbsp;<input class=\"search\" type=submit value="
                + Resources.getString("查询", "NewThreadDumpHandler_4", "bos-eye")
                + " style=\"width:60;height:27;}\"><br>";
        // The returned fragment comes first in the page body, so the style sheet and script are
        // defined before the thread blocks that use them.
        return "<title>"
                + title
                + "</title><center><h2>" + title
                + "</h2></center>" + CSS_showthread + SCRIPT
                + "<input class=\"search\" type=button value=" + Resources.getString("刷新", "NewThreadDumpHandler_16", "bos-eye") + " onclick=\"reloadPage()\" style=\"width:60;height:30;}\"><br>";
    }

    /**
     * Parses a row count, falling back to 20 for anything unusable: "50" gives 50, while "0",
     * "-3", "abc" and null all give 20. Integer.parseInt throws NumberFormatException for null and
     * non-numeric text, and the catch turns that into the default.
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

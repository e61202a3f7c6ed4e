/*
 * Answers an HTTP request with a JSON snapshot of the JVM's threads. handle0 builds one ThreadInfo
 * per live thread from Thread.getAllStackTraces, adding trace statistics and open span details. It
 * then filters the list by query parameters and by static exclusion lists. For each remaining
 * thread it fills a ThreadDumpInfo with request context, the start time, duration and trace id
 * parsed from the thread name, span data and stack lines, and counts the thread by name fragment
 * and state. Deadlocked threads reported by ThreadMXBean are attached as HTML-formatted strings.
 * The monitored fragments and hidden names are read from system properties once, when the class
 * loads.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.monitor.thread.entity.KeyValueEntity;
import kd.bos.monitor.thread.entity.ThreadDumpInfo;
import kd.bos.monitor.thread.entity.ThreadInfo;
import kd.bos.monitor.util.UriQuery;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新的线程-代理
 */
public class NewThreadDumpProxyHandler extends InnerHandler {

    // 线程名中开始时间的标识
    private static final String TIME_SYMBOL = "/time:";

    // 链路id的标识
    private static final String TRACE_ID_SYMBOL = "/traceId:";

    // JMX线程管理的Bean
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    // 需要过滤的线程名字
    private static final Set<String> excludeThreadNames = new HashSet<>(6);

    // 默认隐藏的线程
    private static final String HIDDEN_THREADS =
                System.getProperty("monitor.hidden.threads",
                    "HistoricalDataClearService,"
                        + "ShardingMovingService,"
                        + "MsgJetSubscirbe,"
                        + "PKTempTableDBRegistryHeartbeatService,"
                        + "PKTempTableDBRegistryClearService");
    // 需要筛选的MonitorList
    private static final List<String> monitorThreadList = new ArrayList<>();

    // 格式化器
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        // The property is split on commas with no trimming, so a space after a comma becomes part
        // of the fragment, and a thread name must then contain that space to match.
        String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";
        String monitorThread = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
        String[] threads = monitorThread.split(",");
        monitorThreadList.addAll(Arrays.asList(threads));
        // 过滤掉自己
        excludeThreadNames.add("monitor-http");

        // Entries are matched as substrings of the thread name in isOutputThreadInfo, so any
        // thread whose name merely contains one of these words is dropped, along with
        // "monitor-http".
        String[] split = HIDDEN_THREADS.split(",");
        excludeThreadNames.addAll(Arrays.asList(split));
    }

    private static final Logger log = LoggerFactory.getLogger(NewThreadDumpProxyHandler.class);

    public NewThreadDumpProxyHandler(String context) {
        super(context);
    }

    /**
     * Builds the whole result, serializes it with JSONUtils and writes it back; no state is kept
     * between requests except the static configuration.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        AllThreadDumpInfo allThreadDumpInfo = createAllThreadDumpInfo(exchange);
        String str = JSONUtils.toString(allThreadDumpInfo);
        writeJson(str, exchange);
    }

    /**
     * The query is parsed here for appname and ip and again inside filteredThreadInfoList. The
     * statistics map counts only threads that passed the filters, while the deadlock list comes
     * straight from ThreadMXBean and is not filtered.
     */
    private AllThreadDumpInfo createAllThreadDumpInfo(HttpExchange exchange) {
        List<ThreadInfo> filterThreadInfoList = filteredThreadInfoList(exchange, getThreadInfoList());

        List<String> deadLockThreadInfoList = getDeadLockThreadInfoList();

        // appname and ip are copied unchanged into every entry; when absent they stay null.
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
        String appName = params.get("appname");
        String ip = params.get("ip");

        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(16);

        Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap = new HashMap<>(8);

        AllThreadDumpInfo allThreadDumpInfo = new AllThreadDumpInfo();
        allThreadDumpInfo.setThreadDumpInfoList(threadDumpInfoList);
        allThreadDumpInfo.setThreadDumpStatisticMap(threadDumpStatisticMap);

        for (ThreadInfo threadInfo : filterThreadInfoList) {
            ThreadDumpInfo threadDumpInfo = new ThreadDumpInfo();

            // [0] 先来获取RequestContext
            RequestContext requestContext = getRequestContext(threadInfo);
            // The context is null when the thread holds no value for the thread-local or when the
            // reflective lookup failed, and then the client, tenant, user, form and action fields
            // stay unset.
            if (requestContext != null) {
                threadDumpInfo.setClientUrl(requestContext.getClientUrl());
                threadDumpInfo.setTenantId(requestContext.getTenantId());
                threadDumpInfo.setUserName(requestContext.getUserName());
                // Form id and action come from the "f" and "ac" parameters of the request's own
                // query string, not from this monitor request.
                if (StringUtils.isNotEmpty(requestContext.getQueryString())) {
                    Map<String, String> parameterMap = parseQueryString(requestContext.getQueryString());
                    threadDumpInfo.setFormId(parameterMap.get("f"));
                    threadDumpInfo.setAction(parameterMap.get("ac"));
                }
            }

            // [1] 应用名字
            threadDumpInfo.setAppName(appName);
            // [2] 机器IP
            threadDumpInfo.setIp(ip);

            // [3] 设置线程名字
            String threadName = threadInfo.getThreadName();
            threadDumpInfo.setThreadName(threadName);

            // [4] 根据线程名字和线程状态进行统计
            handleThreadStatisticMap(threadInfo, threadDumpStatisticMap);

            // [5] 这个方法里面会解析开始时间、耗时和TRACEID
            fillThreadDumpInfo(threadInfo, threadDumpInfo);

            // [6] 下面两个方法设置 — span内容
            threadDumpInfo.setMemSpanInfoList(threadInfo.getMemSpanInfo());
            // Built from the same span list that was just stored, so it reflects the spans that
            // were open when getThreadInfoList ran.
            threadDumpInfo.setRemoteIPAndPort(getRemoteIpAndPort(threadInfo.getMemSpanInfo()));

            // [7] 设置 — 调用栈信息
            List<String> stackInfoList = new ArrayList<>(16);
            // A thread with an empty stack gives an empty list here; a null array never reaches
            // this point because isOutputThreadInfo rejects it.
            for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                stackInfoList.add(stackTraceElement.toString());
            }
            threadDumpInfo.setStackTraceInfoList(stackInfoList);

            threadDumpInfoList.add(threadDumpInfo);
        }

        // Null rather than an empty list when no thread is deadlocked.
        allThreadDumpInfo.setDeadLockList(deadLockThreadInfoList);
        return allThreadDumpInfo;
    }

    /**
     * 获取所有线程信息
     */
    private List<ThreadInfo> getThreadInfoList() {
        // The stacks are a snapshot, but the Thread objects are kept, so later reads of state or
        // name show live values that may differ from the snapshot.
        final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        List<ThreadInfo> threadInfoList = new ArrayList<>();
        allStackTraces.forEach((thread, stackTraceElements) -> {
            final ThreadInfo threadInfo = new ThreadInfo(thread.getName(), stackTraceElements, thread);
            List<TraceStatistics.ThreadTraceStat> threadTraceStatList = TraceStatistics.getThreadTraceStatisticInfo(thread);
            threadInfo.setTraceStatisticList(threadTraceStatList);

            // 获取到线程-细节
            final Map<MemSpan, Long> instrumentMap = TracerImpl.getInstrumentMap(thread);
            // 创建的span信息列表
            List<ThreadInfo.MemSpanInfo> memSpanInfoList = new ArrayList<>(4);
            // A null map means the tracer holds no spans for this thread, and the thread then gets
            // an empty span list.
            if (instrumentMap != null) {
                instrumentMap.forEach((memSpan, timeStamp) -> {
                    Instant instant = Instant.ofEpochMilli(timeStamp);
                    ThreadInfo.MemSpanInfo memSpanInfo = new ThreadInfo.MemSpanInfo();
                    memSpanInfo.setExecuteMethod(memSpan.getType() + "." + memSpan.getName());
                    // The map value is the span's start in epoch milliseconds, so a start of 1000
                    // read at 1500 gives a duration of "500".
                    memSpanInfo.setMethodDuration(String.valueOf(System.currentTimeMillis() - timeStamp));
                    memSpanInfo.setMethodStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())));
                    List<KeyValueEntity> details = new ArrayList<>(4);
                    Map<String, String> tags = memSpan.tags();
                    if (tags != null) {
                        tags.forEach((tagKey, tagValue) -> {
                            // 需要跳过Service
                            if (!"service".equals(tagKey)) {
                                details.add(new KeyValueEntity(tagKey, tagValue));
                            }
                        });
                    }
                    memSpanInfo.setDetails(details);
                    memSpanInfoList.add(memSpanInfo);
                });
            }
            threadInfo.setMemSpanInfo(memSpanInfoList);
            threadInfoList.add(threadInfo);
        });
        return threadInfoList;
    }

    /**
     * 获取死锁线程信息
     * @return 没有死锁时返回null
     */
    private List<String> getDeadLockThreadInfoList() {
        // The bean returns null when there is no deadlock; both null and empty lead to a null
        // result.
        long[] deadLockedThreadIds = threadMXBean.findDeadlockedThreads();
        if (deadLockedThreadIds == null || deadLockedThreadIds.length == 0) {
            return null;
        }
        List<String> deadLockThreadInfoList = new ArrayList<>(deadLockedThreadIds.length);
        for (long pid : deadLockedThreadIds){
            java.lang.management.ThreadInfo threadInfo = threadMXBean.getThreadInfo(pid, Integer.MAX_VALUE);
            String threadInfoString = threadInfo.toString();
            // Newlines become <br>, tabs become three non-breaking spaces and "Thread " is
            // inserted after "owned by", so the text can be shown directly as HTML.
            threadInfoString = threadInfoString.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;").
                    replaceAll("owned by", "owned by Thread ");
            deadLockThreadInfoList.add("Thread " + threadInfoString + "<br>");
        }
        return deadLockThreadInfoList;
    }

    /**
     * 过滤线程信息
     */
    private List<ThreadInfo> filteredThreadInfoList(HttpExchange exchange, List<ThreadInfo> threadInfoList) {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
        String paramThreadLive = params.get("live");
        String paramLiveSize = params.get("livesize");
        String paramThreadName = params.get("threadname");
        String paramKey = params.get("key");
        String paramExcludeKey = params.get("excludeKey");
        // A missing traceId becomes "", and since every name contains the empty string, the last
        // filter then keeps everything.
        String traceId = params.get("traceId") == null ? "" : params.get("traceId");

        // Both "true" and "on" switch the depth filter on; any other value, or none, turns it off.
        boolean isLive = "true".equals(paramThreadLive) || "on".equals(paramThreadLive);

        //不显示带排除key的线程信息
        List<String> excludeKeys = null;
        if (StringUtils.isNotEmpty(paramExcludeKey)) {
            // Separators may be commas or semicolons, so "a;b,c" gives three keys.
            excludeKeys = new ArrayList<>(Arrays.asList(paramExcludeKey.split("[,;]")));
        }
        // The minimum stack depth defaults to 18, and an unparsable value keeps that default.
        int liveSize = 18;
        if (paramLiveSize != null) {
            try {
                liveSize = Integer.parseInt(paramLiveSize);
            } catch (Exception ignore) {
                // 非法值时使用默认值
            }
        }
        // Copied into effectively final locals because the lambdas below cannot capture the
        // reassigned variables.
        int finalLiveSize = liveSize;
        List<String> finalExcludeKeys = excludeKeys;
        // The filters run in order: the general output rules, then the key match, then the trace
        // id substring match on the thread name.
        return threadInfoList.stream()
                // 是否输出这个信息
                .filter(threadInfo -> isOutputThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, finalLiveSize, isLive))
                // 按 param.get("key") 过滤
                .filter(threadInfo -> isContainKey(threadInfo, paramKey))
                // 按 traceId 过滤
                .filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
                .collect(Collectors.toList());
    }

    /**
     * 判断是否是输出这个信息
     * @param threadInfo 线程信息
     * @param paramThreadName 线程名称
     * @param excludeKeys 需要排除的列表
     * @param liveSize liveSize
     * @param isLive 存活
     * @return boolean
     */
    private boolean isOutputThreadInfo(ThreadInfo threadInfo,
                                       String paramThreadName,
                                       List<String> excludeKeys,
                                       int liveSize,
                                       boolean isLive) {
        // Checks run cheapest-first and any one of them can reject the thread; a thread is kept
        // only if it passes all of them and the final depth test.
        String threadName = threadInfo.getThreadName();
        // 1. 判断是否含有需要过滤的线程名称，直接结束
        for (String exclude : excludeThreadNames) {
            if (threadName.contains(exclude)) {
                return false;
            }
        }

        // 2. 判断是否含有祛除的字符串，直接结束
        if (excludeKeys != null) {
            for (String excludeKey : excludeKeys) {
                if (threadInfo.getThreadName().contains(excludeKey)) {
                    return false;
                }
                // An exclude key also rejects the thread when it appears in the class or method
                // name of any stack frame, not only in the thread name.
                for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                    if (stackTraceElement.getClassName().contains(excludeKey) || stackTraceElement.getMethodName().contains(excludeKey)) {
                        return false;
                    }
                }
            }
        }

        StackTraceElement[] stackTraceElements = threadInfo.getStackTraceElements();
        if (stackTraceElements == null) {
            return false;
        }
        //去掉正在dump线程的自身
        if (stackTraceElements.length > 0 && stackTraceElements[0] != null &&
                stackTraceElements[0].toString().contains("Thread.dumpThreads")) {
            return false;
        }

        // 3.判断是否含有paramThreadName字符串
        if (StringUtils.isNotEmpty(paramThreadName)) {
            // Names match with OR semantics, ignoring case. For "rpc,mq" and the thread
            // "MQ-rabbit-pool-1", "rpc" fails but is not the last entry, so the loop goes on; "mq"
            // matches and breaks, so the thread is kept. The thread is rejected only when the last
            // entry fails too.
            String[] threadNames = paramThreadName.split(",");
            for (int i = 0; i < threadNames.length; i++) {
                if (!threadName.toLowerCase().contains(threadNames[i].toLowerCase())) {
                    if (i == threadNames.length - 1) {
                        return false;
                    }
                } else {
                    break;
                }

            }
        }

        // 4.排除废弃连接的线程
        if (threadName.toLowerCase().contains("abandoned connection")) {
            return false;
        }
        // 5.判断是否含有某些方法列表
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (stackTraceElement.toString().contains("ProxyHandler")) {
                return false;
            }
        }
        // 6.判断isLive
        return !isLive || stackTraceElements.length >= liveSize;
    }

    /**
     * 按 param.get("key") 过滤, 线程名或调用栈含有任一key即保留
     * @param threadInfo 线程信息
     * @param paramKey 以逗号或分号分隔的key
     */
    private boolean isContainKey(ThreadInfo threadInfo, String paramKey) {
        // A missing key keeps every thread. An empty key splits into one empty string, which every
        // name contains, so that also keeps every thread.
        if (paramKey == null) {
            return true;
        }
        String[] keys = paramKey.split("[,;]");
        boolean isContain = false;
        for (String key : keys) {
            if(threadInfo.getThreadName().contains(key)) {
                isContain = true;
                break;
            }
            // This break leaves only the frame loop, and the outer loop goes on to the next key,
            // but isContain can no longer become false, so the result is the same.
            for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
                if (stackTraceElement.getClassName().contains(key) || stackTraceElement.getMethodName().contains(key)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    /**
     * 填充线程信息
     */
    private void fillThreadDumpInfo(ThreadInfo threadInfo, ThreadDumpInfo threadDumpInfo) {
        // The expected name form is a display prefix, "/time:", 13 digits of epoch milliseconds,
        // and optionally "/traceId:" followed by an id ended by "/". For "worker/time:" plus 13
        // digits and "/traceId:abc/x", the shown name is "worker" and the trace id is "abc".
        String threadName = threadInfo.getThreadName();
        int pos = threadName.indexOf(TIME_SYMBOL);
        String showThreadName;
        String traceId = null;
        // A marker at index 0 counts as absent, so such a name is shown whole with empty start
        // time and duration.
        if (pos > 0) {
            showThreadName = threadName.substring(0, pos);
            try {
                // Exactly 13 characters after the marker are parsed. If they are not all digits,
                // the catch shows the full name and leaves the start time and duration unset
                // rather than empty.
                long time = Long.parseLong(threadName.substring(pos + TIME_SYMBOL.length(), pos + 13 + TIME_SYMBOL.length()));
                threadDumpInfo.setStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())));
                threadDumpInfo.setDuration(String.valueOf(System.currentTimeMillis() - time));
            } catch (NumberFormatException ignore) {
                showThreadName = threadName;
            }
            // The trace id is looked for whenever the time marker exists, even when parsing the
            // time failed.
            int traceIdPos = threadName.indexOf(TRACE_ID_SYMBOL);
            if (traceIdPos > 0) {
                traceId = threadName.substring(traceIdPos + TRACE_ID_SYMBOL.length()).split("/")[0];
            }
        } else {
            showThreadName = threadName;
            threadDumpInfo.setStartTime("");
            threadDumpInfo.setDuration("");
        }

        threadDumpInfo.setShowThreadName(showThreadName);

        if (traceId != null) {
            threadDumpInfo.setTraceId(traceId);
        }

        // 线程名带有时间标识时, 设置链路统计信息
        if (pos > 0 && threadInfo.getTraceStatisticList() != null) {
            threadDumpInfo.setThreadTraceStatList(threadInfo.getTraceStatisticList());
        }
    }

    /**
     * 处理线程统计map
     */
    private void handleThreadStatisticMap(ThreadInfo threadInfo,
                                          Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        // A thread whose name contains several monitored fragments is counted once under each of
        // them, so a state's total can exceed the number of threads. A thread that matches none is
        // counted as "other".
        boolean find = false;
        for (String monitorThread : monitorThreadList) {
            if (threadInfo.getThread().getName().contains(monitorThread)) {
                handleThreadStatistic(threadDumpStatisticMap, threadInfo, monitorThread);
                find = true;
            }
        }
        if (!find) {
            handleThreadStatistic(threadDumpStatisticMap, threadInfo, "other");
        }
    }

    /**
     * 填充统计map
     * @param monitorThread 监控的列表
     */
    private void handleThreadStatistic(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap,
                                       ThreadInfo threadInfo, String monitorThread) {
        // Only these four states are counted; a thread in NEW or TERMINATED state adds nothing to
        // the map.
        if (threadInfo.getThread().getState() == Thread.State.WAITING) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "WAITING");
        } else if (threadInfo.getThread().getState() == Thread.State.RUNNABLE) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "RUNNABLE");
        } else if (threadInfo.getThread().getState() == Thread.State.BLOCKED) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "BLOCKED");
        } else if (threadInfo.getThread().getState() == Thread.State.TIMED_WAITING) {
            fillStatisticMap(threadDumpStatisticMap, monitorThread, "TIMED_WAITING");
        }
    }

    /**
     * 填充信息map
     */
    private void fillStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> paramThreadDumpStatisticMap,
                                  String monitorThread, String flag) {
        // The map key is the state, the total counts every call for that state, and the sub-map
        // counts calls per fragment. Two RUNNABLE RpcRequest threads and one RUNNABLE unmatched
        // thread give RUNNABLE a total of 3 with the sub-map {RpcRequest=2, other=1}.
        ThreadDumpInfo.ThreadDumpStatistic threadDumpStatistic = paramThreadDumpStatisticMap.get(flag);
        if (threadDumpStatistic == null) {
            threadDumpStatistic = new ThreadDumpInfo.ThreadDumpStatistic();
            threadDumpStatistic.setTotal(1);
            paramThreadDumpStatisticMap.put(flag, threadDumpStatistic);
        } else {
            threadDumpStatistic.setTotal(threadDumpStatistic.getTotal() + 1);
        }

        Map<String, Integer> subStatMap = threadDumpStatistic.getSubStatisticMap();
        if (subStatMap == null) {
            subStatMap = new HashMap<>();
            threadDumpStatistic.setSubStatisticMap(subStatMap);
        }
        subStatMap.merge(monitorThread, 1, Integer::sum);
    }

    /**
     * 返回IP地址
     * @param memSpanInfoList 列表
     */
    private String getRemoteIpAndPort(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
        // Only spans whose method contains "DefaultFuture.get" are looked at. The last matching
        // "remoteUrl" detail wins and loses its first character, and the result is null when no
        // span matches.
        String ipAndPort = null;
        // 判断返回的 remoteIPAndPort
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            String executeMethod = memSpanInfo.getExecuteMethod();
            if (!executeMethod.contains("DefaultFuture.get")) {
                continue;
            }
            for (KeyValueEntity keyValueEntity : memSpanInfo.getDetails()) {
                if (keyValueEntity.getKey().equals("remoteUrl")) {
                    ipAndPort = keyValueEntity.getValue().toString().substring(1);
                }
            }
        }
        return ipAndPort;
    }

    /**
     * 获取当前Thread的RequestContext
     */
    private RequestContext getRequestContext(ThreadInfo threadInfo) {
        RequestContext requestContext = null;
        try {
            // Reads the private static thread-local "current" of RequestContext by reflection,
            // then asks ThreadLocalUtils for that thread-local's value in the target thread rather
            // than in the calling thread. Any exception is logged and gives a null result.
            Field field = RequestContext.class.getDeclaredField("current");
            field.setAccessible(true);
            requestContext = (RequestContext) ThreadLocalUtils.getThreadLocalValue(threadInfo.getThread(), (ThreadLocal) field.get(null));
        } catch (Exception e) {
            log.error("get RequestContext fiald. ", e);
        }
        return requestContext;
    }

    /**
     * Values are not URL-decoded. "a=b=c" keeps only "b", a parameter without "=" maps to "", and
     * a repeated key keeps its last value.
     */
    private Map<String, String> parseQueryString(String queryString) {
        String[] params = queryString.split("&");
        Map<String, String> queryMap = new HashMap<>(params.length);
        for (String param : params) {
            String[] keyValue = param.split("=");
            // 没有值的参数按空串处理
            queryMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return queryMap;
    }
}

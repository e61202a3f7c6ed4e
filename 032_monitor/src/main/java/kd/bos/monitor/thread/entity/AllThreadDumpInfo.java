/*
 * Bundles one full thread dump: the per-thread entries, statistics keyed by string, and deadlock
 * descriptions.
 */
package kd.bos.monitor.thread.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AllThreadDumpInfo {
    private List<ThreadDumpInfo> threadDumpInfoList;
    private Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap;
    /**
     * Starts as an empty list, so the getter returns an empty list rather than null unless the
     * setter is given null. The other two fields stay null until set.
     */
    private List<String> deadLockList = new ArrayList<>();

    public Map<String, ThreadDumpInfo.ThreadDumpStatistic> getThreadDumpStatisticMap() {
        return threadDumpStatisticMap;
    }

    public void setThreadDumpStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        this.threadDumpStatisticMap = threadDumpStatisticMap;
    }

    public List<ThreadDumpInfo> getThreadDumpInfoList() {
        return threadDumpInfoList;
    }

    public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
        this.threadDumpInfoList = threadDumpInfoList;
    }

    public List<String> getDeadLockList() {
        return deadLockList;
    }

    public void setDeadLockList(List<String> deadLockList) {
        this.deadLockList = deadLockList;
    }
}

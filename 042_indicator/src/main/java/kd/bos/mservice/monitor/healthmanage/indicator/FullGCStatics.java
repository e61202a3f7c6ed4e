/*
 * Rates node health from the most recent full (old-generation) collection reported over JMX, and
 * reports recent collection times and the memory each pool reclaimed. The constructor detects the
 * collector family and the JVM start time once. Each getHealthLevel call reads the latest
 * old-generation GcInfo and, when the end time is new, records the gap since the previous one and
 * queues the collection. getHealthDetail reads that queue, so it lists only collections
 * getHealthLevel has already seen, and it also hands a per-pool memory summary to the full-GC
 * diagnosis assistant.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;

import kd.bos.bundle.Resources;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.fullgc.FullGcManage;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.assistant.FullGCAssistDiagnose;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.util.JmxUtils;

public class FullGCStatics implements Indicator, IndicatorConfigurable {
    /**
     * Absolute end time, in epoch ms, of the last recorded collection; 0 until the first one is
     * seen.
     */
    private long lastGCTime = 0;

    /**
     * Gap between the last two recorded end times. For the first recorded collection it is the end
     * time minus 0, a very large value, so that collection alone rates BUSY rather than OVERLOAD
     * in the window check.
     */
    private long lastGCTimeIntevel = 0;

    /**
     * Created with a limit of 3 and read by getHealthDetail; entries are added only in
     * getHealthLevel, when the end time changes.
     */
    private LimitQueue<GCInfo> cacheStatus = new LimitQueue<GCInfo>(3);
    /**
     * Sentinel meaning "no data". GCInfo does not override equals, so the equals checks elsewhere
     * match only this exact instance.
     */
    private final GCInfo EMPTYGCINFO = new GCInfo();

    /**
     * JVM start time in epoch ms, added to GcInfo's JVM-relative end time in GCInfo.setEndTime.
     */
    private long startTime = 0;
    private boolean isG1 = false;
    private ItemConfig config = new ItemConfig();
    private static Log log = LogFactory.getLog(FullGCStatics.class);

    public FullGCStatics() {
        init();
    }

    private void init() {
        try {
            startTime = (Long) JmxUtils.getAtt("java.lang:type=Runtime", "StartTime");
            List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                // Any collector whose name contains G1 selects the G1 old-generation bean;
                // otherwise the parallel collector's old-generation bean is read.
                if (gcMxBean.getName().contains("G1")) {
                    isG1 = true;
                    break;
                }
            }
        } catch (Exception e) {
            // On failure isG1 stays false and startTime may stay 0, so end times would then be
            // relative to the JVM start rather than the epoch.
            log.error("init gc type exception", e);
        }
    }

    @Override
    public HealthLevel getHealthLevel() {
        GCInfo curGCInfo = getLastFullGCInfo();
        // Having no reading (disabled, null attribute or error) always rates NORMAL, before the
        // overload counter is consulted.
        if (EMPTYGCINFO.equals(curGCInfo)) {
            return HealthLevel.NORMAL;
        }
        // Returns before the queue update, so in this case the current collection is not recorded.
        if (FullGcManage.getFullGcOverloadCount() > 3) {//出现以上fullgc的告警，则认为其发生了不正常的fullgc
            return HealthLevel.OVERLOAD;
        }

        Long gcEndTime = curGCInfo.getEndTime();
        // Elapsed ms since the collection ended; this relies on the end time being an epoch time
        // (see setEndTime).
        long gcIntevelMs = System.currentTimeMillis() - gcEndTime;

        // Only a new end time updates the gap and the queue, so repeated polls between collections
        // leave the history unchanged.
        if (gcEndTime != lastGCTime) {
            lastGCTimeIntevel = gcEndTime - lastGCTime;
            lastGCTime = gcEndTime;
            cacheStatus.offer(curGCInfo);
        }

        // With defaults (30000 and 60000): a 2000 ms collection that ended 10000 ms ago skips this
        // branch and enters the next, since 10000 < 32000. If the previous one ended 40000 ms
        // earlier, the result is OVERLOAD, otherwise BUSY. At 33000 ms after the end it is NORMAL.
        if (gcIntevelMs < curGCInfo.getDuration()) {
            return HealthLevel.OVERLOAD;
        } else if (gcIntevelMs < curGCInfo.getDuration() + config.normalGcBefore) {
            return lastGCTimeIntevel < config.overloadGcIntevel ? HealthLevel.OVERLOAD : HealthLevel.BUSY;
        } else {
            return HealthLevel.NORMAL;
        }
    }

    /**
     * Copies duration, absolute end time and per-pool usage into a new GCInfo. It returns
     * EMPTYGCINFO when the healthactive.fullgc.disable property is "true", when the attribute is
     * null, or on any exception. A failure in per-pool parsing alone is logged, and the timing
     * data is still returned.
     */
    private GCInfo getLastFullGCInfo() {
        try {
            if (Boolean.getBoolean("healthactive.fullgc.disable")) {
                return EMPTYGCINFO;
            }
            String objectName;
            if (isG1) {
                objectName = "java.lang:type=GarbageCollector,name=G1 Old Generation";
            } else {
                objectName = "java.lang:type=GarbageCollector,name=PS MarkSweep";
            }
            Object o = JmxUtils.getAtt(objectName, "LastGcInfo", false);
            if (o == null) {
                return EMPTYGCINFO;
            }
            GcInfo gcInfo = GcInfo.from((CompositeData) o);
            Long duration = gcInfo.getDuration();
            Long endTime = gcInfo.getEndTime();
            GCInfo gcinfo = new GCInfo();
            gcinfo.setDuration(duration);
            gcinfo.setEndTime(endTime);
            try {
                gcinfo.parseRecycleInfo(gcInfo);
            } catch (Exception e) {
                log.error("parse memory used exception", e);
            }
            return gcinfo;
        } catch (Exception e) {
            return EMPTYGCINFO;
        }
    }

    /**
     * One collection's snapshot: duration in ms, absolute end time, and per-pool MB figures keyed
     * by pool name. It is an inner class because setEndTime reads the outer startTime.
     */
    class GCInfo {

        private long duration = 0;
        private long endTime = 0;
        private Map<String, MemoryRecycle> mrecycle = new HashMap<>();

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            // Converts the JVM-relative end time to epoch ms, e.g. start 1,000,000 and end 5,000
            // gives 1,005,000. Callers must pass the raw GcInfo value.
            this.endTime = FullGCStatics.this.startTime + endTime;
        }

        public void parseRecycleInfo(GcInfo gc) {
            Map<String, MemoryUsage> before = gc.getMemoryUsageBeforeGc();
            Map<String, MemoryUsage> after = gc.getMemoryUsageAfterGc();
            // Iterates the pools present before the collection and looks each one up by the same
            // name in the after-map.
            before.forEach((k, v) -> {
                MemoryRecycle re = new MemoryRecycle();
                mrecycle.put(k, re);
                re.setMax(v.getMax());
                re.setUseBefore(v.getUsed());
                re.setAfter(after.get(k).getUsed());
            });
        }
    }

    static class MemoryRecycle {
        private long max;
        private long useBefore;
        private long after;

        public long getMax() {
            return max;
        }

        public void setMax(long max) {
            // Integer division truncates to whole MB: 1,572,864 bytes gives 1, and an undefined
            // max of -1 gives 0.
            this.max = max / (1024 * 1024);
        }

        public long getUseBefore() {
            return useBefore;
        }

        public void setUseBefore(long useBefore) {
            this.useBefore = useBefore / (1024 * 1024);
        }

        public long getAfter() {
            return after;
        }

        public void setAfter(long after) {
            this.after = after / (1024 * 1024);
        }

        @Override
        public String toString() {
            // Ends with CRLF so that pool lines appended one after another stay on separate lines.
            return String.format("max:%sMB, %sMB -> %s MB  ; \r\n", max, useBefore, after);
        }

    }

    @Override
    public String getName() {
        return "fullgc";
    }

    @Override
    public String getDesc() {
        return getName() + ":" + Resources.get("bos-healthmanage",
                "FullGCStatics_1",
                "当比较频繁出现fullgc时，该节点比较繁忙或者过载",
                new Object[0]);
    }

    @Override
    public void touch() {

    }

    @Override
    public boolean canResponse() {
        return true;
    }

    @Override
    public boolean isOnlyMservice() {
        return false;
    }

    @Override
    public String getHealthDetail() {

        GCInfo curGCInfo = getLastFullGCInfo();
        if (EMPTYGCINFO.equals(curGCInfo)) {
            // With no reading, nothing is sent to the diagnosis assistant.
            return HealthLevel.NORMAL.toString();
        }
        long cur = System.currentTimeMillis();
        String curStr = formatDateTime(cur);
        StringBuilder gcHappened = new StringBuilder();
        StringBuilder gcduration = new StringBuilder();
        // Walks the queue from its last index to its first, appending each end time as a clock
        // string and its duration.
        for (int size = cacheStatus.size() - 1; size >= 0; size--) {
            GCInfo gcinfo = cacheStatus.get(size);
            gcHappened.append(formatDateTime(gcinfo.endTime)).append(",");
            gcduration.append(gcinfo.duration).append("ms,");
        }
        StringBuilder sb = new StringBuilder(curStr);
        sb.append(" fullgc: happened end at【").append(gcHappened).append(" 】， duration:【").append(gcduration).append("】");
        String ret = sb.toString();
        sb.setLength(0);

        // Start is end minus duration, e.g. an end of 10:00:05 after 5000 ms shows 10:00:00.
        sb.append("【gc begin:").append(formatDateTime(curGCInfo.endTime - curGCInfo.duration))
                .append(" ,").append(" duration:").append(curGCInfo.duration).append("ms 】\r\n");

        curGCInfo.mrecycle.forEach((k, v) -> {
            StringBuilder kshow = new StringBuilder(k);
            // Pads with pairs of spaces until the name is at least 23 characters: a 9-character
            // name gets seven pairs, and an odd shortfall overshoots by one.
            while (kshow.length() < "Compressed Class Space:".length()) {
                kshow.append("  ");
            }
            sb.append(kshow).append(":").append(v);
        });

        // Only the pool summary goes to the assistant; the returned string carries the time
        // history.
        FullGCAssistDiagnose.getInstance().setLastGcInfo(sb.toString());
        return ret;
    }

    /**
     * Drops whole days to get a time of day, then shifts the hour by eight, wrapping at 24;
     * milliseconds are truncated. Example: 3,723,000 gives hour 1, min 2, s 3, shown as 09:02:03.
     */
    private static String formatDateTime(long timeMillis) {
        long day = timeMillis / (24 * 60 * 60 * 1000);
        long hour = (timeMillis / (60 * 60 * 1000) - day * 24);
        long min = ((timeMillis / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (timeMillis / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        return aliTime((hour + 8) % 24) + ":" + aliTime(min) + ":" + aliTime(s);
    }

    /**
     * Zero-pads to two digits; values of 10 or more are unchanged.
     */
    private static String aliTime(long s) {
        if (s < 10) {
            return "0" + s;
        }
        return "" + s;
    }

    @Override
    public boolean $configEnable() {
        return config.isEnable();
    }

    /**
     * Thresholds for getHealthLevel. Field names must equal the ConfigItemMeta names, because
     * IndicatorChainImpl writes settings into fields by reflective name lookup.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        /**
         * Window in ms, beyond a collection's own duration, during which the node is not yet
         * NORMAL.
         */
        private int normalGcBefore = 30 * 1000;
        private int overloadGcIntevel = 60 * 1000;//两次gc 超过这个时间就恢复为 busy

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            // The meta default repeats the field initializer; change both together.
            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalGcBefore")
                    .withDefaultValue(30 * 1000)
                    .withDisplayLabelName(Resources.get("bos-healthmanage",
                                    "FullGCStatics_1",
                                    "距最近一次gc结束时间阀值(ms)(超过为正常状态)",
                                    new Object[0]
                            )
                    );

            initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);

            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("overloadGcIntevel")
                    .withDefaultValue(60 * 1000)
                    .withDisplayLabelName(Resources.get("bos-healthmanage",
                                    "FullGCStatics_2",
                                    "最近两次gc的结束时间差(ms)(低于该值为超载)",
                                    new Object[0]
                            )
                    );
            initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
        }
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        // Diagnosis type names reported for this indicator.
        Set<String> s = new HashSet<>(2);
        s.add("fullgcinfo");
        s.add("topthread");
        return s;
    }

}

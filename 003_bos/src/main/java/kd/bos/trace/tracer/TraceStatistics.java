/*
 * Keeps per-thread totals for span types. Each thread has its own map from type to Info, which
 * holds the call count, the summed elapsed milliseconds and optional custom values. Spans feed it
 * through statistic on close and through statisticCustomItem. The two getters read another
 * thread's map through ThreadLocalUtils. They render it either as HTML-like text built from
 * localized resource strings or as a list of ThreadTraceStat objects.
 */
package kd.bos.trace.tracer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.util.ThreadLocals;

/**
 * 线程当前执行过的span类型和次数、总耗时
 *
 */
public class TraceStatistics {

	private static final String EMPTY_STR = "";
	private static final String BOS_APM = "bos-apm";

	/**
	 * Each thread lazily gets its own HashMap from the supplier the first time it touches the
	 * statistics.
	 */
	private static ThreadLocal<Map<String, Info>> threadInfo = ThreadLocals.create(() -> new HashMap<String, Info>());

	public static void statistic(String type, long timestap) {
		Map<String, Info> m = threadInfo.get();
		// The first time a type appears, its Info is created. A type seen only through custom
		// items keeps counts at 0.
		if (!m.containsKey(type)) {
			m.put(type, new Info(type));
		}
		Info info = m.get(type);
		info.counts++;
		info.totalTimestap += timestap;
	}

	public static void statisticCustomItem(String type, String key, long value) {
		Map<String, Info> m = threadInfo.get();
		if (!m.containsKey(type)) {
			m.put(type, new Info(type));
		}
		Info info = m.get(type);
		info.addCustomStatisticsItem(key, value);
	}

	/**
	 * 获取线程的当前执行信息
	 * 
	 * @param t
	 * @return
	 */
	public static String getThreadTraceStatistic(Thread t) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Info> info = (Map<String, Info>) ThreadLocalUtils.getThreadLocalValue(t, threadInfo);
			if (info == null) {
				return EMPTY_STR;
			}
			StringBuilder sb = new StringBuilder();
			info.forEach((k, v) -> {
				// 仅有自定义统计项时次数为0，平均值按0处理
				BigDecimal avg = v.counts == 0 ? BigDecimal.ZERO.setScale(2)
						: new BigDecimal(v.totalTimestap + "").divide(new BigDecimal(v.counts + ""),2, RoundingMode.HALF_UP);
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;")
						.append(v.type).append(Resources.getString(BOS_APM, "TraceStatistics_0"))
						.append(v.counts).append(Resources.getString(BOS_APM, "TraceStatistics_1"))
						.append(v.totalTimestap).append(Resources.getString(BOS_APM, "TraceStatistics_2"))
						.append(avg.toString());
				sb.append(Resources.getString(BOS_APM, "TraceStatistics_3"));
				String infoCustomStatistics = v.getCustomStatistics();
				if (infoCustomStatistics.length() > 0) {
					sb.append(infoCustomStatistics);
				}
			});
			return sb.toString();
		} catch (Exception ex) {
			return EMPTY_STR;
		}
	}

	/**
	 * 获取线程的当前执行信息
	 * 
	 * @param t
	 * @return
	 */
	public static List<ThreadTraceStat> getThreadTraceStatisticInfo(Thread t) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Info> info = (Map<String, Info>) ThreadLocalUtils.getThreadLocalValue(t, threadInfo);
			if (info == null) {
				return Collections.emptyList();
			}
			List<ThreadTraceStat> statList = new ArrayList<ThreadTraceStat>();
			info.forEach((k, v) -> {
				ThreadTraceStat threadTraceStat = new ThreadTraceStat();
				threadTraceStat.setType(v.type);
				threadTraceStat.setExecCount(v.counts);
				threadTraceStat.setTotalDuration(v.totalTimestap);
				// Here the average uses long division and truncates, so 1001 over 3 gives 333,
				// unlike the text form.
				threadTraceStat.setAvgDuration(v.counts == 0 ? 0 : v.totalTimestap / v.counts);
				threadTraceStat.setCustomExtendStatictics(v.getCustomStatistics());

				statList.add(threadTraceStat);
			});
			return statList;
		} catch (Exception ex) {
			return Collections.emptyList();
		}
	}

	/**
	 * Mutable accumulator for one type, whose fields the outer class reads and updates directly.
	 */
	static class Info {
		private String type;

		private int counts = 0;

		/**
		 * 该类型的调用总耗时
		 */
		private long totalTimestap = 0;

		/**
		 * 自定义统计项，key为统计项名称，value为每次记录的值
		 */
		private Map<String, List<Long>> customStatisticsMap;

		private Info(String type) {
			this.type = type;
		}

		/**
		 * For each key it prints the count, max, min and truncated average of the recorded values.
		 * For example, values 10, 30 and 20 give count:3,max:30,min:10,avg:20.
		 */
		public String getCustomStatistics() {
			if (customStatisticsMap == null || customStatisticsMap.isEmpty()) {
				return EMPTY_STR;
			}
			StringBuilder sb = new StringBuilder();
			customStatisticsMap.forEach((k, v) -> {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[").append(k).append("] ");

				int count = v.size();
				// A key with no values prints only its bracketed label.
				if (count == 0) {
					return;
				}
				long total = 0;
				long max = -1;
				long min = Long.MAX_VALUE;
				long avg = 0;

				for (int i = 0; i < count; i++) {
					long cur = v.get(i);
					total += cur;
					if (max < cur) {
						max = cur;
					}
					if (min > cur) {
						min = cur;
					}
				}
				avg = total / count;
				sb.append("count:").append(count).append(",").append("max:").append(max).append(",").append("min:")
						.append(min).append(",").append("avg:").append(avg).append("<br/> ");
			});
			return sb.toString();
		}

		public void addCustomStatisticsItem(String key, long value) {
			if (customStatisticsMap == null) {
				// The map is created on the first custom item. Each key keeps every recorded value
				// in order, so the list grows with each call.
				customStatisticsMap = new HashMap<String, List<Long>>(2);
			}
			List<Long> ls = customStatisticsMap.computeIfAbsent(key, k -> new ArrayList<Long>(2));
			ls.add(value);
		}
	}

	/**
	 * Plain data holder returned by getThreadTraceStatisticInfo, one per recorded type.
	 */
	public static class ThreadTraceStat {
		private String type;
		private int execCount;
		private long totalDuration;
		private long avgDuration;
		private String customExtendStatictics;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getExecCount() {
			return execCount;
		}

		public void setExecCount(int execCount) {
			this.execCount = execCount;
		}

		public long getTotalDuration() {
			return totalDuration;
		}

		public void setTotalDuration(long totalDuration) {
			this.totalDuration = totalDuration;
		}

		public long getAvgDuration() {
			return avgDuration;
		}

		public void setAvgDuration(long avgDuration) {
			this.avgDuration = avgDuration;
		}

		public String getCustomExtendStatictics() {
			return customExtendStatictics;
		}

		public void setCustomExtendStatictics(String customExtendStatictics) {
			this.customExtendStatictics = customExtendStatictics;
		}

	}
}

/*
 * Rates database connection-pool pressure from two sources: a count of threads currently blocked
 * getting a connection, and each pool's status snapshot. Every fifth touch() scans all thread
 * stacks and stores the count, which stays unchanged between scans. getHealthLevel() checks that
 * count against the two configured wait limits first and only if both pass consults the pool
 * snapshots, so a count above the limits hides the pool state. getHealthDetail() reuses
 * getHealthLevel() and then lists the busy pools.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.mservice.monitor.items.Indicator;

public class DBPoolIndicator implements Indicator, IndicatorConfigurable {

	// db连接池阻塞指标
	private AtomicInteger totaoWaitCount = new AtomicInteger(0);

	@Override
	public HealthLevel getHealthLevel() {
		// Both checks are strict: with defaults 5 and 50, 5 waiting threads still falls through to
		// the pool check, 6 is OVERLOAD and 51 is ERROR.
		if (totaoWaitCount.get() > this.config.overloadMaxWaitCount) {
			return HealthLevel.ERROR;
		}
        if (totaoWaitCount.get() > this.config.normalMaxWaitCount) {
            return HealthLevel.OVERLOAD;
        }
        Map<String, Map<String, Object>> conResult = this.getBusyConPool();
        if (!conResult.isEmpty()) {
            return HealthLevel.BUSY;
        }
        return HealthLevel.NORMAL;
    }

    private Map<String, Map<String, Object>> getBusyConPool() {
        // A pool counts as busy if any thread waits on it or it is within one connection of its
        // limit; e.g. max 20 with 19 active is busy even with no waiters.
        Map<String, Map<String, Object>> conDetailStautsMap = DataSourceFactory.dumpDetailStatus();
        Map<String, Map<String, Object>> conResult = new HashMap<>(1);
        conDetailStautsMap.forEach((k, m) -> {
            int poolMaxActive = (Integer) m.get("pooMaxActive");
            int activeCount = (Integer) m.get("activeCount");
            int waitCount = (Integer) m.get("waitCount");
            if (waitCount > 0 || activeCount >= poolMaxActive - 1) {
                conResult.put(k, m);
            }
        });
        return conResult;
    }

	@Override
	public String getName() {
		return "dbpool";
	}

	@Override
	public String getDesc() {
		return getName() + ":" + Resources.get("bos-healthmanage", "DBPOolIndicator_1",
				"数据库连接池使用指标，当出现获取连接等待时，该节点比较繁忙或者过载", new Object[0]);
	}

	private AtomicLong touchx = new AtomicLong(0);

	@Override
	public void touch() {
		// Scanning every thread's stack is costly, so it runs on every fifth call only; the first
		// scan happens at the fifth touch(), and until then the wait count is 0.
		if (touchx.incrementAndGet() % 5 == 0) {
			// 采集数据库连接等待的
			Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
			AtomicInteger waitCount = new AtomicInteger(0);
			allThreads.values().forEach(elements -> {
				if (isStatckElementsForDBWait(elements)) {
					waitCount.incrementAndGet();
				}
			});
			// Replaces rather than adds, so the count reflects only the latest scan.
			totaoWaitCount.set(waitCount.get());
		}
	}

	/**
	 * 在堆栈最多前20层中查找是否正在从DataSource获取数据库连接
	 */
	public static boolean isStatckElementsForDBWait(StackTraceElement[] elements) {
		// Index 0 is the most recent frame, so this looks at the 20 innermost calls; a thread
		// whose getConnection frame lies deeper is not counted. Any class whose name contains
		// DataSource matches.
		for (int i = 0; i < 20 && i < elements.length; i++) {
			StackTraceElement element = elements[i];
			if ("getConnection".equals(element.getMethodName()) && element.getClassName().indexOf("DataSource") >= 0) {
				return true;
			}
		}
		return false;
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
	    // NORMAL means neither wait limit was exceeded and no pool was busy, so the pool listing
	    // is skipped.
	    if (this.getHealthLevel() == HealthLevel.NORMAL) {
	        return " No db pool wait ";
        }
        Map<String, Map<String, Object>> conResult = this.getBusyConPool();
        StringBuilder sb = new StringBuilder("total db pool wait is ");
        sb.append(totaoWaitCount.get()).append(", ");
        conResult.forEach((k, v) -> sb.append(k).append(" -> ").append(v).append(" \r\n "));
        return sb.toString();
    }

    private ItemConfig config = new ItemConfig();

    /**
     * normalMaxWaitCount is the bound above which the level becomes OVERLOAD and
     * overloadMaxWaitCount the one above which it becomes ERROR; metadata is registered under the
     * fields' names with equal defaults.
     */
    private static class ItemConfig extends CommonIndicatorItemConfig {

        private int normalMaxWaitCount = 5;
        private int overloadMaxWaitCount = 50;

        @Override
        public void initFieldMeta() {
            super.initFieldMeta();
            ConfigItemMeta normalMaxValueFiledMeta = new ConfigItemMeta("normalMaxWaitCount").withDefaultValue(5).withDisplayLabelName(Resources.get("bos-healthmanage", "DBPoolIndicator_1", "繁忙状态最高连接等待", new Object[0]));
            this.initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);

            ConfigItemMeta busyMaxValueFiledMeta = new ConfigItemMeta("overloadMaxWaitCount").withDefaultValue(50).withDisplayLabelName(Resources.get("bos-healthmanage", "DBPoolIndicator_2", "过载状态最高连接等待", new Object[0]));
            this.initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
        }
    }

    @Override
    public IndicatorItemConfig getIndicatorConfig() {
        return config;
    }

    @Override
    public Set<String> getAssistDiagnoseType() {
        Set<String> s = new HashSet<>(2);
        s.add("dbactiveconnection");
        return s;
    }

}

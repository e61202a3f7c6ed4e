/*
 * Keeps the PK temp table counters and timing histograms in one process-wide instance, which is
 * registered with the platform MBean server when the class loads. The table operators call
 * tableCreated and tableDropped, which feed the create and drop histograms and move the in-use
 * count. The JMX getters read the counters directly and turn each histogram into a small
 * statistics map on every call.
 */
package kd.bos.db.pktemptable.metric;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformReservoir;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The PK temp table metrics of this node (kd.bos:type=PKTempTable). The operators record the
 * time each create and drop takes; tables in use are those created and not yet dropped.
 */
public class PKTempTableMXBeanImpl implements PKTempTableMXBean {

	private static final Log log = LogFactory.getLog(PKTempTableMXBeanImpl.class);
	/**
	 * INSTANCE is declared before the static block so that it already exists when the block
	 * registers it.
	 */
	private static final PKTempTableMXBeanImpl INSTANCE = new PKTempTableMXBeanImpl();

	static {
		try {
			ObjectName name = new ObjectName("kd.bos:type=PKTempTable");
			// If the name is already registered, the bean already there stays and this instance is
			// left unregistered.
			if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
				ManagementFactory.getPlatformMBeanServer().registerMBean(INSTANCE, name);
			}
		} catch (Exception e) {
			// A failed registration is only logged, so the class still loads and recording keeps
			// working without JMX.
			log.warn("PKTempTableMXBean not registered: " + e.getMessage());
		}
	}

	private final AtomicLong readyTableSize = new AtomicLong();
	private final AtomicLong usingTableSize = new AtomicLong();
	private final AtomicLong toDropTableSize = new AtomicLong();
	private final AtomicLong toReuseTableSize = new AtomicLong();
	private final Histogram getTableCost = new Histogram(new UniformReservoir());
	private final Histogram createTableCost = new Histogram(new UniformReservoir());
	private final Histogram dropTableCost = new Histogram(new UniformReservoir());
	private final Histogram truncateTableCost = new Histogram(new UniformReservoir());

	private PKTempTableMXBeanImpl() {
	}

	public static PKTempTableMXBeanImpl getInstance() {
		return INSTANCE;
	}

	/** A table was created in ms milliseconds. */
	public void tableCreated(long ms) {
		createTableCost.update(ms);
		usingTableSize.incrementAndGet();
	}

	/** A table was dropped in ms milliseconds. */
	public void tableDropped(long ms) {
		dropTableCost.update(ms);
		// The count never goes below zero: a drop recorded without a matching create leaves it at
		// 0 instead of -1.
		usingTableSize.updateAndGet(n -> n > 0 ? n - 1 : 0);
	}

	@Override
	public long getReadyTableSize() {
		return readyTableSize.get();
	}

	@Override
	public long getUsingTableSize() {
		return usingTableSize.get();
	}

	@Override
	public long getToDropTableSize() {
		return toDropTableSize.get();
	}

	@Override
	public long getToReuseTableSize() {
		return toReuseTableSize.get();
	}

	@Override
	public Map<String, Long> getGetTableCost() {
		return toMap(getTableCost);
	}

	@Override
	public Map<String, Long> getCreateTableCost() {
		return toMap(createTableCost);
	}

	@Override
	public Map<String, Long> getDropTableCost() {
		return toMap(dropTableCost);
	}

	@Override
	public Map<String, Long> getTruncateTableCost() {
		return toMap(truncateTableCost);
	}

	@Override
	public PKTempTableConfigSnapshot getConfig() {
		return new PKTempTableConfigSnapshot();
	}

	private static Map<String, Long> toMap(Histogram h) {
		Snapshot s = h.getSnapshot();
		// LinkedHashMap keeps the keys in insertion order (count, min, max, mean, p75, p95, p99).
		// count is the total number of updates, while the others come from the reservoir sample,
		// with doubles rounded to the nearest millisecond; for example, a mean of 12.5 becomes 13.
		Map<String, Long> map = new LinkedHashMap<>(8);
		map.put("count", h.getCount());
		map.put("min", s.getMin());
		map.put("max", s.getMax());
		map.put("mean", Math.round(s.getMean()));
		map.put("p75", Math.round(s.get75thPercentile()));
		map.put("p95", Math.round(s.get95thPercentile()));
		map.put("p99", Math.round(s.get99thPercentile()));
		return map;
	}
}

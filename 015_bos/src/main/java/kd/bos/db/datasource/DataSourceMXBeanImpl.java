/*
 * Publishes pool status over JMX as a table of string pairs. The static block builds the open
 * types and then registers the single instance. Each read asks DataSourceFactory afresh, so the
 * table shows the pools as they are at call time.
 */
package kd.bos.db.datasource;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The data-source MXBean (kd.bos:type=DataSource): the pools' totals and each pool's status,
 * as rows of String key and value, read from DataSourceFactory at each call.
 */
public class DataSourceMXBeanImpl implements DataSourceMXBean {

	private static final Log log = LogFactory.getLog(DataSourceMXBeanImpl.class);
	/**
	 * Declared before the static block, so it is already set when that block registers it; static
	 * initialisers run in textual order.
	 */
	private static final DataSourceMXBeanImpl INSTANCE = new DataSourceMXBeanImpl();
	private static final CompositeType ROW_TYPE;
	private static final TabularType TABLE_TYPE;

	static {
		try {
			ROW_TYPE = new CompositeType("DataSourceStatus", "data source status", new String[] { "key", "value" },
					new String[] { "key", "value" }, new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING });
			TABLE_TYPE = new TabularType("DataSourceStatusTable", "data source status", ROW_TYPE, new String[] { "key" });
		} catch (OpenDataException e) {
			// The row and table types are fixed, so this only fails if they are malformed. The
			// class then fails to initialise instead of keeping null types.
			throw new ExceptionInInitializerError(e);
		}
		try {
			ObjectName name = new ObjectName("kd.bos:type=DataSource");
			// Registration is skipped when the name is already taken, and any failure only logs a
			// warning, so loading the class never fails because of JMX.
			if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
				ManagementFactory.getPlatformMBeanServer().registerMBean(INSTANCE, name);
			}
		} catch (Exception e) {
			log.warn("DataSourceMXBean not registered: " + e.getMessage());
		}
	}

	private DataSourceMXBeanImpl() {
	}

	public static DataSourceMXBeanImpl get() {
		return INSTANCE;
	}

	@Override
	public TabularData getDataSourceTabularData() {
		// Rows are a "total" entry, then one per pool named by XDataSource.toString, each value
		// the String.valueOf of its map. The key is the index, so a duplicate would make
		// TabularDataSupport.put throw.
		TabularDataSupport table = new TabularDataSupport(TABLE_TYPE);
		Map<String, Object> status = DataSourceFactory.dumpStatusMap(false);
		put(table, "total", String.valueOf(status.get("total")));
		for (Map.Entry<String, Map<String, Object>> e : DataSourceFactory.dumpDetailStatus().entrySet()) {
			put(table, e.getKey(), String.valueOf(e.getValue()));
		}
		return table;
	}

	private static void put(TabularDataSupport table, String key, String value) {
		try {
			table.put(new CompositeDataSupport(ROW_TYPE, new String[] { "key", "value" }, new Object[] { key, value }));
		} catch (OpenDataException e) {
			// With the fixed two-string row type this is not expected, so it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}

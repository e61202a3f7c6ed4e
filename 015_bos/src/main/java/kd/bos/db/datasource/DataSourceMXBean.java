/*
 * Implemented by DataSourceMXBeanImpl, whose rows are indexed by the String column key.
 */
package kd.bos.db.datasource;

import javax.management.openmbean.TabularData;

/**
 * The node's data sources over JMX: one key/value row per connection pool.
 */
public interface DataSourceMXBean {

	TabularData getDataSourceTabularData();
}

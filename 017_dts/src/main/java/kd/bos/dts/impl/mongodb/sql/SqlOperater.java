package kd.bos.dts.impl.mongodb.sql;

import kd.bos.nosql.IndexableTableStorage;
import kd.bos.orm.datasync.DataSyncValue;

/**
 * Each implementation casts the value to its own subtype, so a mismatched value throws
 * ClassCastException.
 */
@FunctionalInterface
public interface SqlOperater {
	/**
	 * 操作 
	 */
	void operate(DataSyncValue value,IndexableTableStorage storage );

}

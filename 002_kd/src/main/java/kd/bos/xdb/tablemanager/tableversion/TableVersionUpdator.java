/*
 * Declares a per-table version counter with a mask flag, implemented both locally and over a
 * distributed cache.
 */
package kd.bos.xdb.tablemanager.tableversion;

public interface TableVersionUpdator {

	long getLastVersion(String tableName);

	long incVersion(String tableName);

	void maskIncVersion(String tableName);

	void unmaskIncVersion(String tableName);

	boolean isMaskIncVersion(String tableName);
}

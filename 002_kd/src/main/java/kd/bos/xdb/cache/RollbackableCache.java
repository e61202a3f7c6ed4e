/*
 * Exposes a rolled-back flag, which TXCache checks to skip flushing on close.
 */
package kd.bos.xdb.cache;

public interface RollbackableCache {
	boolean isRollbacked();

	void setRollbacked(boolean rollbacked);
}

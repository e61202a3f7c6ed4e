/*
 * Callback with one method, commitAction, that takes no arguments and returns nothing.
 */
package kd.bos.xdb.cache;

public interface CacheAction {
	void commitAction();
}

/*
 * onCommitted must be implemented; onRollbacked defaults to doing nothing.
 */
package kd.bos.db.tx;

/**
 * 数据库事务结束时的回调
 */
public interface CommitListener {

	void onCommitted();

	default void onRollbacked() {
	}
}

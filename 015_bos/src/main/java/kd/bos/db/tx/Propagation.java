package kd.bos.db.tx;

/**
 * 事务传播方式
 */
public enum Propagation {
	/** 有事务则加入，没有则新开 */
	REQUIRED,
	/** 挂起当前事务，新开一个 */
	REQUIRES_NEW,
	/** 挂起当前事务，以自动提交方式执行 */
	NOT_SUPPORTED
}

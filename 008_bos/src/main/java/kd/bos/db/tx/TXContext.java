package kd.bos.db.tx;

/**
 * 线程的数据库事务上下文
 */
public class TXContext {

	private final long id;

	TXContext(long id) {
		this.id = id;
	}

	public long id() {
		return id;
	}
}

package kd.bos.db.tx;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据库事务入口。事务管理器(part 015_bos)尚不在构建中, 这里只有线程的事务上下文与提交监听:
 * 没有事务被开启, 写入都是自动提交的, 所以登记的提交监听立即得到 onCommitted。
 */
public class TX {

	private static final AtomicLong ids = new AtomicLong();

	private static final ThreadLocal<TXContext> context = ThreadLocal
			.withInitial(() -> new TXContext(ids.incrementAndGet()));

	private TX() {
	}

	public static TXContext __getTXContext() {
		return context.get();
	}

	public static void addCommitListener(CommitListener listener) {
		listener.onCommitted();
	}
}

/*
 * A nested scope bound to a ThreadLocal. Constructing one makes it current, and close puts back
 * whatever was current before. Scopes must close in reverse order of opening, as
 * try-with-resources does.
 */
package kd.bos.thread;

/**
 * 线程上可嵌套的范围: 打开时成为线程的当前范围, 关闭时恢复外层的
 */
public abstract class ThreadScope<T extends ThreadScope<T>> implements AutoCloseable {

	private final ThreadLocal<T> current;

	private final T previous;

	@SuppressWarnings("unchecked")
	protected ThreadScope(ThreadLocal<T> current) {
		this.current = current;
		// The outer scope is captured before this one replaces it.
		this.previous = current.get();
		current.set((T) this);
	}

	@Override
	public void close() {
		if (previous == null) {
			// Closing the outermost scope removes the entry instead of storing null.
			current.remove();
		} else {
			current.set(previous);
		}
	}
}

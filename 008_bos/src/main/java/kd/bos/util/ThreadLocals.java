/*
 * Keeps one global registry of every ThreadLocal made through create, so that release can clear
 * all of them on the calling thread in one call.
 */
package kd.bos.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 统一登记的线程变量: 线程结束一次请求或任务时, {@link #release()} 清掉它在本线程上的全部值
 */
public class ThreadLocals {

	private static final Set<ThreadLocal<?>> locals = ConcurrentHashMap.newKeySet();

	public static <T> ThreadLocal<T> create() {
		ThreadLocal<T> local = new ThreadLocal<>();
		locals.add(local);
		return local;
	}

	public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
		ThreadLocal<T> local = ThreadLocal.withInitial(initial);
		locals.add(local);
		return local;
	}

	/**
	 * Clears only the calling thread's values. A local made with a supplier gives the supplier's
	 * value again on its next get. Locals stay in the set for good.
	 */
	public static void release() {
		for (ThreadLocal<?> local : locals) {
			local.remove();
		}
	}
}

/*
 * Keeps one context object per thread in a static ThreadLocal. set, get and remove only touch the
 * calling thread's slot.
 */
package kd.bos.mservice.context;

import java.io.Serializable;

public abstract class BaseContext implements Serializable {
	private static final ThreadLocal<BaseContext> current = new ThreadLocal<BaseContext>();
	
	public static void set(BaseContext rc) {
		current.set(rc);
	}
	
	public static BaseContext get() {
		return current.get();
	}

	public static void remove() {
		current.remove();
	}
}

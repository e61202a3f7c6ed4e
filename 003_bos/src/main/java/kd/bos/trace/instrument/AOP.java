package kd.bos.trace.instrument;

import java.lang.reflect.Method;

/**
 * Hooks that TraceProxy runs around each call of a proxied object.
 */
public interface AOP {

	void before(Object proxy, Method method, Object[] args);

	/**
	 * @param result the return value, or the exception the call threw
	 */
	void after(Object proxy, Method method, Object[] args, Object result);
}

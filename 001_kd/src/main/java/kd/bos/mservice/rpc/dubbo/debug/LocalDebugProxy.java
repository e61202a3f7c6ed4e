/*
 * Wraps an interface implementation in a JDK proxy that logs each interface call with the debug id
 * while debug mode is on, then delegates the call.
 */
package kd.bos.mservice.rpc.dubbo.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kd.bos.mservice.debug.DebugUtil;

/**
 * Wraps a service found for a caller: while the calling thread debugs, each call is written to
 * the debug log before it runs.
 */
public class LocalDebugProxy {

	@SuppressWarnings("unchecked")
	public static <T> T debugProxy(Class<T> clazz, T obj) {
		// java.lang.reflect.Proxy can only implement interfaces, so a class type, like a null
		// object, is returned unwrapped.
		if (obj == null || !clazz.isInterface()) {
			return obj;
		}
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, (proxy, method, args) -> {
			// Methods declared by Object, such as toString or hashCode, are not logged.
			if (method.getDeclaringClass() != Object.class && DebugUtil.isDebugMode()) {
				DebugUtil.debug("[" + DebugUtil.getDebugId() + "] " + clazz.getName() + "." + method.getName());
			}
			try {
				return method.invoke(obj, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}
}

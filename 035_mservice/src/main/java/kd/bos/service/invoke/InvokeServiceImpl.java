/*
 * Looks up the define and the instance through MServiceFactory, chooses the method by name,
 * argument count and defined parameter types, and calls it reflectively.
 */
package kd.bos.service.invoke;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.InvokeService;

/**
 * Calls the named catalog service's method on its one instance.
 */
public class InvokeServiceImpl implements InvokeService {

	@Override
	public Object invoke(String serviceName, String methodName, Object[] params) {
		Object[] args = params == null ? new Object[0] : params;
		MServiceDefineMeta define = MServiceFactory.getServiceDefine(serviceName);
		// Throws IllegalArgumentException for an unknown service, so define is known to be
		// non-null on the next line.
		Object service = MServiceFactory.getService(serviceName);
		Method method = MServiceFactory.findServiceMethod(service.getClass(), methodName, args.length, define.getMethods());
		try {
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

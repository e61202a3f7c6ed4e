/*
 * Resolves a service object reflectively, picks its public method by name and argument count, and
 * calls that method.
 */
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.invoke.MServiceFactory;

/**
 * Calls a service that a service factory class hands out by name (its static getService(String)),
 * or, where no such class is here, the catalog service of that name (MServiceFactory).
 */
public class DispatchServiceImpl implements DispatchService {

	@Override
	public Object invoke(String factoryName, String serviceName, String methodName, Object... params) throws Exception {
		// A null varargs array counts as no arguments.
		Object[] args = params == null ? new Object[0] : params;
		try {
			Object service;
			try {
				// invoke(null, ...) needs getService to be static; a missing method or an access
				// error leaves invoke as a reflective exception.
				service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
			} catch (ClassNotFoundException e) {
				// no such factory class here: the catalog service of that name
				service = MServiceFactory.getService(serviceName);
			}
			if (service == null) {
				throw new IllegalArgumentException("No service '" + serviceName + "' in " + factoryName);
			}
			// With no defines given, the first public method of that name and argument count is
			// taken.
			Method method = MServiceFactory.findServiceMethod(service.getClass(), methodName, args.length, null);
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}
}

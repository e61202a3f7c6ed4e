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
		Object[] args = params == null ? new Object[0] : params;
		try {
			Object service;
			try {
				service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
			} catch (ClassNotFoundException e) {
				// no such factory class here: the catalog service of that name
				service = MServiceFactory.getService(serviceName);
			}
			if (service == null) {
				throw new IllegalArgumentException("No service '" + serviceName + "' in " + factoryName);
			}
			Method found = null;
			for (Method m : service.getClass().getMethods()) {
				if (m.getName().equals(methodName) && (m.getParameterCount() == args.length
						|| m.isVarArgs() && m.getParameterCount() - 1 <= args.length)) {
					found = m;
					break;
				}
			}
			if (found == null) {
				throw new IllegalArgumentException("No method " + serviceName + "." + methodName + " with " + args.length + " parameters");
			}
			return found.invoke(service, varArgs(found, args));
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}

	private static Object[] varArgs(Method m, Object[] args) {
		int n = m.getParameterCount();
		if (!m.isVarArgs() || (args.length == n && (args[n - 1] == null || m.getParameterTypes()[n - 1].isInstance(args[n - 1])))) {
			return args;
		}
		Object[] out = new Object[n];
		System.arraycopy(args, 0, out, 0, n - 1);
		Object rest = java.lang.reflect.Array.newInstance(m.getParameterTypes()[n - 1].getComponentType(), args.length - n + 1);
		for (int i = n - 1; i < args.length; i++) {
			java.lang.reflect.Array.set(rest, i - n + 1, args[i]);
		}
		out[n - 1] = rest;
		return out;
	}
}

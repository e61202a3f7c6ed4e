/*
 * Calls a reflected method on a fixed target and picks its arguments from the current thread's
 * ApiRequestContext.
 */
package kd.bos.actiondispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.api.ApiRequestContext;

public class Invoker {

	private Object object;
	protected Method method;

	public Invoker(Object object, Method method) {
		this.object = object;
		this.method = method;
	}

	public void invoke() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		ApiRequestContext context = ApiRequestContext.get();
		// A method with two parameters gets the request and response, one with a single parameter
		// gets the context, and any other count gets no arguments. get() returns null unless
		// initThreadLocal ran on this thread.
		if (method.getParameterTypes().length == 2) {
			method.invoke(object, context.getRequest(), context.getResponse());
		} else if (method.getParameterTypes().length == 1) {
			method.invoke(object, context);
		} else {
			method.invoke(object);
		}
	}

}

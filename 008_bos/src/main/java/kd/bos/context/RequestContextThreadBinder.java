/*
 * Sets the context on this thread unless the same instance is already current, so its recorded set
 * stack stays unchanged.
 */
package kd.bos.context;

/**
 * Binds a request context that came with a call to the thread that serves the call.
 */
public class RequestContextThreadBinder {

	private RequestContextThreadBinder() {
	}

	public static void bind(RequestContext rc) {
		if (RequestContext.get() != rc) {
			RequestContext.set(rc);
		}
	}
}

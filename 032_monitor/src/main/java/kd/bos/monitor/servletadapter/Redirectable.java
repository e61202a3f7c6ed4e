/*
 * Implemented by an exchange that can answer with a redirect.
 */
package kd.bos.monitor.servletadapter;

import java.io.IOException;

/**
 * An exchange that can send the browser elsewhere.
 */
public interface Redirectable {

	void sendRedirect(String url) throws IOException;
}

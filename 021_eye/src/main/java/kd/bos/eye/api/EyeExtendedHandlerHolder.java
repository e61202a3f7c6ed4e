/*
 * Pairs a set of request paths with the one handler that serves all of them.
 */
package kd.bos.eye.api;

import com.sun.net.httpserver.HttpHandler;

/**
 * Routes that other parts add to the console, found through
 * META-INF/services/kd.bos.eye.api.EyeExtendedHandlerHolder and mounted by EyeInstaller under the
 * console's prefix. With monitor.api.close=true the holders whose isApiClose is true are left out
 * (by default a holder stays).
 */
public interface EyeExtendedHandlerHolder {

	String[] getPaths();

	HttpHandler getHandler();

	default boolean isApiClose() {
		return false;
	}
}

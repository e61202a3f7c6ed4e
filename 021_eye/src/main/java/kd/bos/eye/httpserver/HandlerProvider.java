/*
 * Contract for supplying the HttpHandler that is mounted on a console path; each call of get
 * returns the handler to mount.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

/**
 * Makes a handler to be mounted on the console.
 */
public interface HandlerProvider {

	HttpHandler get();
}

/*
 * Test route holder that serves itself under /eye/coretest/ and picks its behaviour from the end
 * of the path. A path ending in /ok writes a JSON answer with code 0, one ending in /fail throws
 * an IOException, and any other path returns without writing anything, which lets tests see how
 * the console treats each case.
 */
package kd.bos.eye.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * A route another part adds, registered in this test's META-INF/services: "ok" answers, "fail"
 * throws, "silent" answers nothing.
 */
public class CoreTestHolder extends AbstractHttpHandler implements EyeExtendedHandlerHolder {

	@Override
	public String[] getPaths() {
		return new String[] { "/eye/coretest/" };
	}

	@Override
	public HttpHandler getHandler() {
		return this;
	}

	@Override
	public boolean isApiClose() {
		return true;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/fail")) {
			throw new IOException("coretest failure");
		}
		if (path.endsWith("/ok")) {
			writeJson("{\"code\":0,\"data\":\"from the holder\"}", exchange);
		}
	}
}

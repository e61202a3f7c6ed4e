/*
 * Wraps a JDK HttpServer bound to every interface on the given port. Handlers are mounted through
 * addHandler, before or after start. The public constructor serves on a cached pool of daemon
 * threads; the protected one takes its executor from a subclass.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The monitor's own HTTP server (JDK HttpServer). Paths are prefixes; a trailing "*" (as in
 * "/monitor/tc/*") is the same prefix without it. Mounting a path again replaces its handler.
 */
public class MonitorHttpServer {

	protected final HttpServer server;

	public MonitorHttpServer(int port) throws IOException {
		this(port, null);
		// The default executor is first left null and then replaced by the cached pool.
		AtomicInteger count = new AtomicInteger();
		// the thread dump pages leave out the threads named monitor-http
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "monitor-http-" + count.incrementAndGet());
			// Daemon threads, so open monitor requests never keep the JVM alive.
			t.setDaemon(true);
			return t;
		}));
	}

	/**
	 * A null executor leaves the JDK default, which handles requests on the thread that start
	 * creates.
	 */
	protected MonitorHttpServer(int port, Executor executor) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(executor);
	}

	public synchronized void addHandler(String path, HttpHandler handler) {
		if (handler == null) {
			return;
		}
		if (path.endsWith("*")) {
			path = path.substring(0, path.length() - 1);
		}
		// removeContext throws IllegalArgumentException when nothing is mounted at the path, so
		// one call serves both the first mount and a replacement; the method lock keeps each
		// remove and create together.
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException notMounted) {
			// first mount of this path
		}
		server.createContext(path, handler);
	}

	public void start() {
		server.start();
	}
}

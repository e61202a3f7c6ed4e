package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import kd.bos.threads.ThreadPools;

/**
 * The console's own HTTP server (JDK HttpServer). Paths are prefixes; a trailing "*" (as in
 * "/monitor/eye/*") is the same prefix without it. Mounting a path again replaces its handler.
 */
public class EyeHttpServer {

	private static final int THREADS = 50;

	private final HttpServer server;

	public EyeHttpServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		// platform-managed threads: the handlers reach the database (DB checks the thread context)
		server.setExecutor(ThreadPools.newCachedExecutorService("eye-http", THREADS, THREADS));
	}

	public synchronized void addHandler(String path, HttpHandler handler) {
		if (handler == null) {
			return;
		}
		if (path.endsWith("*")) {
			path = path.substring(0, path.length() - 1);
		}
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException notMounted) {
			// first mount of this path
		}
		server.createContext(path, handler);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}

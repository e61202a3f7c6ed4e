/*
 * Runs the JVM's class histogram diagnostic command through the platform MBean server and returns
 * its text inside an HTML pre block; the JVM does all the counting.
 */
package kd.bos.monitor.objmem;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import kd.bos.monitor.httpserver.InnerHandler;

/**
 * This node's heap by class (instances and bytes, the JVM's class histogram); live=1 counts only
 * reachable objects (after a full GC).
 */
public class ObjMeminfoHandler extends InnerHandler {

	/**
	 * root is not used; only the context reaches InnerHandler.
	 */
	public ObjMeminfoHandler(String root, String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// Any value other than exactly "1", or no value at all, passes "-all", which counts
		// unreachable objects too and skips the full GC; the empty array asks only for live
		// objects.
		String[] args = "1".equals(getParams(exchange, true).get("live")) ? new String[0] : new String[] {"-all"};
		String histogram;
		try {
			histogram = (String) ManagementFactory.getPlatformMBeanServer().invoke(
					new ObjectName("com.sun.management:type=DiagnosticCommand"), "gcClassHistogram",
					new Object[] {args}, new String[] {String[].class.getName()});
		} catch (Exception e) {
			// Lookup, reflection and command failures all reach the caller as one IOException.
			throw new IOException(e);
		}
		// Only "<" is escaped, so that class names cannot open tags inside the pre block.
		writeHtml("<html><body><pre>" + histogram.replace("<", "&lt;") + "</pre></body></html>", exchange);
	}
}

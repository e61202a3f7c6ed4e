/*
 * Renders all JVM system properties as an HTML table sorted by name, masking values whose names
 * suggest credentials. Names and values are HTML-escaped before output.
 */
package kd.bos.monitor.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.monitor.httpserver.InnerHandler;

/**
 * This node's system properties, sorted; the values of names with "password", "secret" or "key"
 * are hidden.
 */
public class SystemPropHandler extends InnerHandler {

	public SystemPropHandler() {
		// The context is fixed here rather than passed in.
		super("/monitor0/systemproperties");
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		StringBuilder sb = new StringBuilder("<html><body><table border=1>");
		for (Map.Entry<String, String> e : toMap().entrySet()) {
			String name = e.getKey().toLowerCase();
			// Matching is on the lower-cased name, so "javax.net.ssl.keyStore" also contains "key"
			// and is masked.
			String value = name.contains("password") || name.contains("secret") || name.contains("key") ? "******" : e.getValue();
			sb.append("<tr><td>").append(escape(e.getKey())).append("</td><td>").append(escape(value)).append("</td></tr>");
		}
		writeHtml(sb.append("</table></body></html>").toString(), exchange);
	}

	private static Map<String, String> toMap() {
		Map<String, String> map = new TreeMap<>();
		// String.valueOf keeps non-String keys or values from failing the copy.
		System.getProperties().forEach((k, v) -> map.put(String.valueOf(k), String.valueOf(v)));
		return map;
	}

	private static String escape(String s) {
		// & is replaced first so the entities added for < and > are not escaped again: "<a&b>"
		// gives "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

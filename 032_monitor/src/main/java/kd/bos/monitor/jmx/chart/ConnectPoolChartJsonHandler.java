/*
 * Serves the connection-pool chart configuration as JSON. It loads a base template and fills three
 * placeholders: {redis} gets one Redis chart block per server found in the cache and session Redis
 * system properties. Of {jetty} and {dubbo}, one gets its block and the other is removed,
 * depending on whether this is a web node. The text is then parsed to confirm it is valid JSON and
 * sent as UTF-8 with status 202.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.WebPortUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConnectPoolChartJsonHandler extends AbstractHttpHandler {
	
	/**
	 * Prefixes recognized at the start of the Redis server properties; a value with any other
	 * prefix adds no chart.
	 */
	private static final String REDIS = "redis:";
	
	private static final String SENTINEL = "sentinel:";
	
	private static final String CLUSTER = "cluster:";
	
	private static final String SHARD = "shard:";
	
	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		byte[] response = getJson();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(202, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}
	
	private byte[] getJson() throws IOException {
		String json = TemplateUtil.loadTemplate("/bos-eye/jmx/connectpoolchartconfig.json");
		String redisjson = appendRedisJson();
		if(redisjson.length()>0) {
			// The comma separates the Redis blocks from the text before the placeholder; with no
			// servers the placeholder is removed.
			json = json.replaceAll("\\{redis\\}", "," + redisjson);
		}else {
			json = json.replaceAll("\\{redis\\}", "");
		}
		
		// Web nodes chart Jetty and not Dubbo, and other nodes the reverse, so exactly one of the
		// two blocks is inserted.
		if (WebPortUtil.isWebNode()) {
			json = json.replaceAll("\\{dubbo\\}", "");
			json = json.replaceAll("\\{jetty\\}", "," + appendJettyJson());
		} else {
			json = json.replaceAll("\\{dubbo\\}", "," + appendDubboJson());
			json = json.replaceAll("\\{jetty\\}", "");
		}
		
		try {
			new JSONParser().parse(json);
			return json.getBytes("UTF-8");
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * The Dubbo and Jetty blocks are inserted exactly as loaded, with no placeholder substitution.
	 */
	private String appendDubboJson() {
		String dubbojson = TemplateUtil.loadTemplate("/bos-eye/jmx/dubbochart.json");
		return dubbojson;
	}
	
	private String appendJettyJson() {
		String dubbojson = TemplateUtil.loadTemplate("/bos-eye/jmx/jettychart.json");
		return dubbojson;
	}
	
	private String appendRedisJson() {
		String redisjson = TemplateUtil.loadTemplate("/bos-eye/jmx/redischart.json");
		// Neither property is checked for null, so redis.serversForCache and
		// redis.serversForSession must both be set or startsWith throws a NullPointerException.
		String url = System.getProperty("redis.serversForCache");
		StringBuilder builder = new StringBuilder();
		if (url.startsWith(REDIS)) {
			url = url.substring(REDIS.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll("\\{url\\}", url));
		} else if (url.startsWith(SENTINEL)) {
			url = url.substring(SENTINEL.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll("\\{url\\}", url));
		} else if (url.startsWith(CLUSTER)) {
			// The cluster form gives one block per host:port entry; url keeps its colons here,
			// because only the entries are converted.
			url = url.substring(CLUSTER.length());
			List<String> urls = parseClusterServer(url);
			urls.forEach(x -> {
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(redisjson.replaceAll("\\{url\\}", x));
			});
		} else if (url.startsWith(SHARD)) {
			url = url.substring(SHARD.length());
			url = url.replaceAll(":", "-");
			builder.append(redisjson.replaceAll("\\{url\\}", url));
		}
		
		// The session servers get their own blocks only when, after the same prefix handling, the
		// value differs from the processed cache value, so a server shared by both is charted
		// once.
		String url2 = System.getProperty("redis.serversForSession");
		if (url2.startsWith(REDIS)) {
			url2 = url2.substring(REDIS.length());
			url2 = url2.replaceAll(":", "-");
			// A comma is added only when a cache block already exists, so the result never starts
			// with a comma.
			if (!url.equals(url2)) {
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(redisjson.replaceAll("\\{url\\}", url2));
			}
		} else if (url2.startsWith(SENTINEL)) {
			url2 = url2.substring(SENTINEL.length());
			url2 = url2.replaceAll(":", "-");
			if (!url.equals(url2)) {
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(redisjson.replaceAll("\\{url\\}", url2));
			}
		} else if (url2.startsWith(CLUSTER)) {
			url2 = url2.substring(CLUSTER.length());
			// url2 is compared before its entries are parsed, so identical cluster lists for cache
			// and session add no second set of blocks.
			if (!url.equals(url2)) {
				List<String> urls = parseClusterServer(url2);
				urls.forEach(x -> {
					if (builder.length() > 0) {
						builder.append(',');
					}
					builder.append(redisjson.replaceAll("\\{url\\}", x));
				});
			}
		} else if (url2.startsWith(SHARD)) {
			url2 = url2.substring(SHARD.length());
			url2 = url2.replaceAll(":", "-");
			if (!url.equals(url2)) {
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(redisjson.replaceAll("\\{url\\}", url2));
			}
		}
		return builder.toString();
	}
	
	/**
	 * Drops the part after a single slash, splits the rest on ';' or ',', and keeps only entries
	 * with exactly one colon, as host-port; for example a:1;b:2/x gives [a-1, b-2], and an entry
	 * without a port is skipped.
	 */
	private List<String> parseClusterServer(String server) {
		String[] parts = server.split("/");
		if (parts.length == 2) {
			server = parts[0];
		}
		List<String> hosts = new ArrayList<>();
		parts = server.split(";|,");
		for (int i = 0; i < parts.length; ++i) {
			String[] hap = parts[i].split(":");
			if (hap.length == 2) {
				hosts.add(hap[0] + "-" + hap[1]);
			}
		}
		return hosts;
	}
	
}

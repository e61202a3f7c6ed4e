/*
 * Resolves slow-call thresholds in milliseconds for each trace type. The values are read once from
 * /kd/bos/trace/slow.properties when the class loads, and a JVM system property with the same key
 * takes precedence.
 */
package kd.bos.trace.tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlowConfig {

	private static Logger logger = LoggerFactory.getLogger(SlowConfig.class);
	private static Properties prop = new Properties();

	static {
		load();
	}

	private static void load() {
		InputStream in = null;
		try {
			in = SlowConfig.class.getResourceAsStream("/kd/bos/trace/slow.properties");
			prop.load(in);
		} catch (Exception ex) {
			logger.warn("SlowConfig.load error:" + ex.getMessage());
		}  finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("SlowConfig.load error:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 获取慢的值
	 * 
	 * @param type
	 * @return
	 */
	public static int getSlowTime(String type) {
		// For type "rpc" the key becomes "trace.rpc.slow".
		String key = "trace." + type + ".slow";
		return getIntByKey(key);
	}

	/**
	 * A missing or unparsable value yields Integer.MAX_VALUE, the largest threshold possible.
	 * Surrounding spaces are trimmed, so " 500 " parses to 500.
	 */
	private static int getIntByKey(String key) {
		String ms = System.getProperty(key);
		if (ms == null) {
			ms = prop.getProperty(key);
		}
		if (ms != null) {
			try {
				return Integer.parseInt(ms.trim());
			} catch (Exception ex) {
				logger.warn("SlowConfig.getIntByKey error:" + ex.getMessage());
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}
}

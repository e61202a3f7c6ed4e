/*
 * Loads the classpath resource /kd/bos/trace/enable.properties once, when the class initializes,
 * and answers lookups from it. If the resource is missing or unreadable, the failure is only
 * logged and the properties stay empty, so getProperty returns null for every key.
 */
package kd.bos.trace.tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableConfig {

	private static Logger logger = LoggerFactory.getLogger(EnableConfig.class);
	private static Properties prop = new Properties();

	static {
		load();
	}

	private static void load() {
		InputStream in = null;
		try {
			in = EnableConfig.class.getResourceAsStream("/kd/bos/trace/enable.properties");
			prop.load(in);
		} catch (Exception ex) {
			logger.warn("EnableConfig.load error:" + ex.getMessage());
		}  finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("EnableConfig.load error:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 获取属性值，目前仅从配置文件中读取
	 *
	 * @param key
	 * @return
	 */
	public static String getProperty(String key) {
		return prop.getProperty(key);
	}

}

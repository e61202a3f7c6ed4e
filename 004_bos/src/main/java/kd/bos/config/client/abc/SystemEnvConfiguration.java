/*
 * Serves the process environment as a configuration: a lookup returns the variable or, when it is
 * unset, the caller's default, and the keys are the variable names.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * 系统环境变量
 */
public class SystemEnvConfiguration extends Configuration {

	@Override
	public String getProperty(String key, String defaultValue) {
		String v = System.getenv(key);
		return v == null ? defaultValue : v;
	}

	@Override
	public Iterator<String> keys() {
		return System.getenv().keySet().iterator();
	}
}

/*
 * Loads variables from one configuration, fills ${name} references in values and records which
 * keys used each variable, so a variable change calls the listener once per recorded key; keys
 * never passed through transform are not notified.
 */
package kd.bos.config.client.var;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.config.client.Configuration;

/**
 * 变量表: 变量取自一个配置, 配置项以 ${变量名} 引用; 变量变化时通知引用它的配置项
 */
public class VarMap extends ConcurrentHashMap<String, VarItem> {

	private static final long serialVersionUID = 1L;
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

	public VarMap(Configuration vars, VarChangeListener listener) {
		vars.keys().forEachRemaining(name -> put(name, new VarItem(name, vars.getProperty(name))));
		vars.addConfigurationChangeListener((name, value) -> {
			// A variable first seen in a change event gets a new item, so later lookups resolve
			// it.
			VarItem item = computeIfAbsent((String) name, n -> new VarItem(n, null));
			item.setValue((String) value);
			for (String refKey : item.getRefKeys()) {
				listener.onChange(refKey, (String) name, (String) value);
			}
		});
	}

	static String reference(String name) {
		return "${" + name + "}";
	}

	/**
	 * 替换 value 中已知的变量, 并记下 key 引用了哪些变量
	 */
	public String transform(String key, String value) {
		Matcher m = REFERENCE.matcher(value);
		String result = value;
		while (m.find()) {
			// Example: key zone.key with value in-${zone} and zone=a yields in-a and records
			// zone.key on zone; an unknown name stays as written.
			VarItem item = get(m.group(1));
			if (item != null) {
				item.getRefKeys().add(key);
				result = item.transform(result);
			}
		}
		return result;
	}
}

/*
 * Holds one variable's current value and the keys seen using it; VarMap updates the value and
 * walks the keys on a change.
 */
package kd.bos.config.client.var;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个变量: 名称, 值, 及引用它的配置项
 */
public class VarItem {

	private final String name;
	private volatile String value;
	/**
	 * Concurrent, since lookups add keys while change handling iterates over them.
	 */
	private final Set<String> refKeys = ConcurrentHashMap.newKeySet();

	public VarItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 把文本中的 ${name} 换成变量值; 变量无值时保留原文
	 */
	public String transform(String text) {
		return value == null ? text : text.replace(VarMap.reference(name), value);
	}

	void setValue(String value) {
		this.value = value;
	}

	Set<String> getRefKeys() {
		return refKeys;
	}
}

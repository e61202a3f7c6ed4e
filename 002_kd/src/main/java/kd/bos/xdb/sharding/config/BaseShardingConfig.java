/*
 * Holds the state every sharding table config shares: options, free-form attributes and child
 * configs keyed name#table. It also holds the nesting level, entity number and primary-key field,
 * which subclasses fill in.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 分库配置基类.
 * 
 */
abstract class BaseShardingConfig implements ShardingConfig, ShardingConfigMockSetter {

	private final ShardingConfigOptions options = new ShardingConfigOptions();

	// 扩展属性
	private final Map<String, Object> attrMap = new HashMap<>();

	// 子表配置，key为 name#table
	protected final Map<String, ShardingConfig> childrenConfigMap = new HashMap<>();

	protected int level;

	protected String entityNumber;
	
	protected String pkField;

	@Override
	public String getEntitynumber() {
		return entityNumber;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAttribute(String attr) {
		// Unchecked cast: asking for the wrong type fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) attrMap.get(attr);
	}

	@Override
	public <T> void setAttribute(String attr, T value) {
		// A null value deletes the attribute, so a later read returns null, the same as if it was
		// never set.
		if (value == null) {
			attrMap.remove(attr);
		} else {
			attrMap.put(attr, value);
		}
	}

	@Override
	public Map<String, ShardingConfig> getChildrenConfigMap() {
		// Read-only view; children register themselves by writing the protected map directly.
		return Collections.unmodifiableMap(this.childrenConfigMap);
	}

	@Override
	public final ShardingConfigOptions getOptions() {
		return options;
	}

	@Override
	public int getLevel() {
		return level;
	}
	
	public String getPKField() {
		return pkField;
	}
	
	public void setPKField(String pkField) {
		this.pkField = pkField;
	}
}

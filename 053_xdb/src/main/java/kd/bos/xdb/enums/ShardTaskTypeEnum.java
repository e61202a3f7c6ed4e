/*
 * Names the kinds of sharding task: enabling sharding, reverting it and moving indexes. Each is
 * keyed by a lowercase string code with a localized name.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardTaskTypeEnum {
	/* key=value */
	SHARDENABLE("shardenable", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskTypeEnum_0","分片启用")),
	
	SHARDDISABLE("sharddisable", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskTypeEnum_1","分片还原")),

	MOVEINDEX("moveindex", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskTypeEnum_2","索引迁移")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Returns the constant whose code equals the key exactly, or null when none does.
	 */
	public static ShardTaskTypeEnum from(String key) {
		for (ShardTaskTypeEnum type : values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		
		return null;
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Loads the display name through the bridge on every call.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

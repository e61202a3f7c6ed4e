/*
 * Lists the states of a shard configuration. Each state pairs a stored code "0" to "4" with a
 * display name loaded through a MultiLangEnumBridge from bos-xdb-manager.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardConfigStatusEnum {
	/* key=value */
	DISABLE("0", new MultiLangEnumBridge("bos-xdb-manager","ShardConfigStatusEnum_0","未启用")),
	
	ENABLING("1", new MultiLangEnumBridge("bos-xdb-manager","ShardConfigStatusEnum_1","启用中")),
	
	ENABLE("2", new MultiLangEnumBridge("bos-xdb-manager","ShardConfigStatusEnum_2","已启用")),

	DISANLING("3", new MultiLangEnumBridge("bos-xdb-manager","ShardConfigStatusEnum_3","还原中")),

	MOVEINDEX("4", new MultiLangEnumBridge("bos-xdb-manager","ShardConfigStatusEnum_4","迁移索引中")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardConfigStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Scans the values in declaration order for an exact code match; an unknown or null key
	 * returns null, so callers must handle null.
	 */
	public static ShardConfigStatusEnum from(String key) {
		for (ShardConfigStatusEnum type : values()) {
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
	 * The text is resolved each time it is called, not stored when the constant is created.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

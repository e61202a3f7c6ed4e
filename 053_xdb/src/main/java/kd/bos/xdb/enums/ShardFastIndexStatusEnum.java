/*
 * Lists the two states of the fast-index setting, codes "0" and "1". Each carries a display name
 * loaded from bos-xdb-manager.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardFastIndexStatusEnum {
	/* key=value */
	CONFIGURABLE("0", new MultiLangEnumBridge("bos-xdb-manager","ShardFastIndexStatusEnum_0","可配置")),
	
	ENABLING("1", new MultiLangEnumBridge("bos-xdb-manager","ShardFastIndexStatusEnum_1","启用中")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardFastIndexStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Linear match on the stored code; a key other than "0" or "1", including null, returns null.
	 */
	public static ShardFastIndexStatusEnum from(String key) {
		for (ShardFastIndexStatusEnum type : values()) {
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
	 * The localized name is loaded on each call through the bridge.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

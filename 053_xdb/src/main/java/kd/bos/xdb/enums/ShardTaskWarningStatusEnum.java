/*
 * Marks whether a sharding task is running normally ("0") or has timed out ("1"). Each state
 * carries a localized label from bos-xdb-manager.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardTaskWarningStatusEnum {
	/* key=value */
	NORMAL("0", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskWarningStatusEnum_0","正常")),
	
	TIMEOUT("1", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskWarningStatusEnum_1","超时")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardTaskWarningStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Any key other than "0" or "1", null included, returns null rather than defaulting to NORMAL.
	 */
	public static ShardTaskWarningStatusEnum from(String key) {
		for (ShardTaskWarningStatusEnum type : values()) {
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
	 * Returns the label resolved through the bridge at call time.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

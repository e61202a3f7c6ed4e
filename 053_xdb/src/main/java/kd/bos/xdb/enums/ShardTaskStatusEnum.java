/*
 * Lists the lifecycle states of a sharding task, from unexecuted through executing to success,
 * failed or terminated, plus a pausing state and a paused state. Codes run "0" to "6" and are
 * stored as strings.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardTaskStatusEnum {
	/* key=value */
	UNEXECUTED("0", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_0","待执行")),
	
	EXECUTING("1", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_1","执行中")),

	SUCCESS("2", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_2","成功")),

	FAILED("3", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_3","失败")),

	TERMINATED("4", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_4","已终止")),

	PAUSE("5", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_5","暂停中")),

	SUSPENDED("6", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskStatusEnum_6","已暂停")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Walks the values comparing stored codes; for example, "3" returns FAILED, while "7" or null
	 * returns null.
	 */
	public static ShardTaskStatusEnum from(String key) {
		for (ShardTaskStatusEnum taskEnum : values()) {
			if (taskEnum.key.equals(key)) {
				return taskEnum;
			}
		}
		
		return null;
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * The localized status text comes from bos-xdb-manager each time it is requested.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

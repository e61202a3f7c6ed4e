/*
 * Names the steps of a sharding task: cluster table lock and unlock, slice analysis, data move and
 * index move. Each is keyed by its lowercase name string and has a display name from
 * bos-xdb-manager.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ShardTaskNodeEnum {
	/* key=value */
	CLUSTERTBLOCK("clustertblock", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskNodeEnum_0","集群锁表")),
	
	CLUSTERTBUNLOCK("clustertbunlock", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskNodeEnum_1","集群解锁")),
	
	SLICEANALYSIS("sliceanalysis", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskNodeEnum_2","分片分析")),

	DATAMOVE("datamove", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskNodeEnum_3","数据迁移")),

	INDEXMOVE("indexmove", new MultiLangEnumBridge("bos-xdb-manager","ShardTaskNodeEnum_4","索引迁移")),
	;

	private String key;
	
	private MultiLangEnumBridge multiLangBridge;
	
	private ShardTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "DataMove" finds nothing; unknown or null keys
	 * return null.
	 */
	public static ShardTaskNodeEnum from(String key) {
		for (ShardTaskNodeEnum type : values()) {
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
	 * Returns the localized step name, resolved at call time.
	 */
	public String getValue() {
		return multiLangBridge.loadKDString();
	}
}

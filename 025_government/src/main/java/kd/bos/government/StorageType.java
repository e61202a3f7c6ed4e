/*
 * Storage backends, each paired with the lowercase string used in configuration; looking up that
 * string falls back to ELASTICSEARCH when nothing matches, including null.
 */
package kd.bos.government;

/**
 * 存储类型的枚举类型
 */
public enum StorageType {
	/**
	 * 数据库存储
	 */
	DB("db"),
	/**
	 * ES存储
	 */
	ELASTICSEARCH("elasticsearch"),
	/**
	 * H2存储
	 */
	H2("h2"),
	/**
     * MC存储
     */
    MC("mc"), KAFKA("kafka"), ZK("zookeeper");
	
	private String name;
	
	
	StorageType(String name) {
		this.name = name;
	}

	public static StorageType getStorageType(String name) {
		for (StorageType s : StorageType.values()) {
            if (s.name.equals(name)) return s;
        }
		return ELASTICSEARCH;
	}
	public static String name(StorageType s) {
		return s.name;
	}
}

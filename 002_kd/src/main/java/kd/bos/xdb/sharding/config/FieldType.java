package kd.bos.xdb.sharding.config;

/**
 * This is the value type of a sharding or index field, carried by FieldDefine.
 */
public enum FieldType {

	/**
	 * 整型字段.
	 */
	INTEGER,
	
	/**
	 * 长整形字段
	 * 
	 */
	LONG,

	/**
	 * 字符串字段.
	 */
	STRING,

	/**
	 * 日期字段.
	 */
	DATE;
}

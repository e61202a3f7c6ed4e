package kd.bos.xdb.sharding.config;

/**
 * 扩展属性枚举
 *
 */
public enum AttributeEnum {
	
	/**
	 * name() is used as the attribute key, so renaming a constant changes the stored key.
	 */
	is_lang_table,		// 多语言子表标记
	is_group_table,		// 集团子表标记
	is_tc_table,		// tc子表标记
	is_wb_table,		// wb子表标记
	is_lk_table,		// lk子表标记
	is_privacy_table;	// 隐私子表标记
	
	
}

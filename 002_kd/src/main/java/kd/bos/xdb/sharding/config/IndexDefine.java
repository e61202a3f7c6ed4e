/*
 * A FieldDefine marking an index sharding field; it adds no state.
 */
package kd.bos.xdb.sharding.config;

/**
 * 索引分库字段.
 *
 */
public final class IndexDefine extends FieldDefine {

	public IndexDefine(String table, String field, FieldType type) {
		super(table, field, type);
	}
}

/*
 * Names a typed field of a table. Table and field are trimmed and lower-cased on construction, so
 * ' T_A ' and 't_a' give the same name.
 */
package kd.bos.xdb.sharding.config;

/**
 * 字段定义.
 *
 */
public class FieldDefine {
	
	private final String table;
	private final String field;
	private final FieldType type;

	public FieldDefine(String table, String field, FieldType type) {
		this.table = table.trim().toLowerCase();
		this.field = field.trim().toLowerCase();
		this.type = type;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public FieldType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Gives e.g. t_a#fid#LONG; a null type throws NullPointerException here.
		return this.table + '#' + this.field + '#' + this.type.name();
	}
}

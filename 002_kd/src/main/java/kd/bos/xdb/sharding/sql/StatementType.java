/*
 * Lists the statement kinds handled, each flagged by isDDL. Table, index and comment statements
 * count as DDL, while truncate does not.
 */
package kd.bos.xdb.sharding.sql;

/**
 *
 * SQL语句类型
 * 
 *
 */
public enum StatementType {
	select(false),
	insert(false),
	update(false),
	delete(false),
	create_table(true),
	alter_table(true),
	drop_table(true),
	create_index(true),
	drop_index(true),
	if_exists(false),
	exec(false),
	truncate(false),
	comment(true);
	
	private boolean ddl;
	StatementType(boolean ddl){
		this.ddl = ddl;
	}
	
	public boolean isDDL() {
		return ddl;
	}
}

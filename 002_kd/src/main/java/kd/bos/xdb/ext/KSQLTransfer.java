/*
 * Contract for rewriting SQL per database type. dialect is the marker prefix that KSQL uses.
 */
package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

public interface KSQLTransfer {
	
	String dialect = "/*dialect*/";
	
	/**
	 * 按数据库类型转换 SQL
	 */
	String trans(String sql, DBType dbType);

}

/*
 * Replaces a table's primary key from inside a routine the database calls: it looks up any
 * existing primary-key constraint in the Derby system catalog, drops it, then adds a new one
 * unless no columns are given. All work runs on the caller's own connection, so it joins the
 * calling transaction.
 */
package kd.bos.ksql.procedures.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class AlterPKProcedure {
	
	/**
	 * The table name placed here is upper-cased, since unquoted identifiers sit in the catalog in
	 * upper case and a lower-case name would match no row.
	 */
	private static final String queryPKSQL = "SELECT CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS WHERE TABLEID IN (SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME ='%s' AND TABLETYPE='T') AND TYPE = 'P'";
	
	private static final String dropPkSQL = "ALTER TABLE %s DROP PRIMARY KEY";
	
	private static final String addPkSQL = "ALTER TABLE %s ADD CONSTRAINT %s primary key (%s)";
	
	/**
	 * 变更主键
	 * @param pkName 主键名
	 * @param tableName 表名
	 * @param fieldName 字段集合(逗号分隔)
	 * @param isClustered 是否聚簇索引
	 * @throws SQLException
	 */
	public static void p_alterPK(String pkName,String tableName,String fieldName,String isClustered) throws SQLException{
		try(Connection con = DriverManager.getConnection("jdbc:default:connection")){
			try(Statement statement = con.createStatement()){
				//判断该表是否有主键
				String queryPKSql = String.format(queryPKSQL, tableName.toUpperCase(Locale.ENGLISH));
				try(ResultSet resultSet = statement.executeQuery(queryPKSql)){
					if(resultSet.next()) {
						//删除已有主键
						String dropPkSql = String.format(dropPkSQL, tableName.toUpperCase(Locale.ENGLISH));
						statement.execute(dropPkSql);
					}
					// Returning after the drop means null, an empty string or the text NULL
					// removes the key without adding one.
					if(null == fieldName || "".equals(fieldName) || "NULL".equals(fieldName)) {
						//不添加主键
						return;
					}
					//创建新主键
					String addPkSql = String.format(addPkSQL, tableName.toUpperCase(Locale.ENGLISH),pkName,fieldName);
					statement.execute(addPkSql);
				}
			}
		}
	}

}

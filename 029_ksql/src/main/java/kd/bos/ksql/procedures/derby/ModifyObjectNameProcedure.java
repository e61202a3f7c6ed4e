/*
 * Renames a table or a column after the Derby catalog confirms that the source object exists; a
 * missing object is skipped without error. The objectType value picks the path, and any value
 * other than OBJECT or COLUMN does nothing. One statement serves both the lookup and the rename on
 * the calling routine's connection.
 */
package kd.bos.ksql.procedures.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class ModifyObjectNameProcedure {

	private static final String queryExistTableSql = "SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME ='%s' AND TABLETYPE='T'";
	
	//表改名
	private static final String renameTableSql = "RENAME TABLE %s TO %s";
	
	private static final String queryExistColumnSql = "SELECT COLUMNNAME FROM SYS.SYSCOLUMNS WHERE REFERENCEID IN (SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME ='%s' AND TABLETYPE='T') AND COLUMNNAME = '%s'";
	
	//字段改名
	private static final String renameColumnSql = "RENAME COLUMN %s.%s TO %s";
	
	/**
	 * 
	 * @param tableName 表名
	 * @param objectName 对象名(表名或字段名)
	 * @param newObjectName 新的对象名
	 * @param objectType 对象类型：OBJECT,COLUMN
	 * @param fieldType 字段类型
	 * @throws SQLException
	 */
	public static void p_ModifyObjectName(String tableName,String objectName,String newObjectName,String objectType,String fieldType) throws SQLException{
		
		// Every argument is upper-cased up front, so all five must be non-null, and the names then
		// match the catalog's upper-case form.
		tableName = tableName.toUpperCase(Locale.ENGLISH);
		objectName = objectName.toUpperCase(Locale.ENGLISH);
		newObjectName = newObjectName.toUpperCase(Locale.ENGLISH);
		objectType = objectType.toUpperCase(Locale.ENGLISH);
		fieldType = fieldType.toUpperCase(Locale.ENGLISH);
		
		try(Connection con = DriverManager.getConnection("jdbc:default:connection")){
			try(Statement statement = con.createStatement()){
				if("OBJECT".equals(objectType)) {
					//修改表名，需要先判断该表是否存在，存在才执行改名语句
					
					String queryExistTbSql = String.format(queryExistTableSql, objectName);
					try(ResultSet result = statement.executeQuery(queryExistTbSql)){
						if(result.next()) {
							//表存在才去改名
							String renameSql = String.format(renameTableSql, objectName,newObjectName);
							statement.execute(renameSql);
						}
					}
				}else if("COLUMN".equals(objectType)) {//修改字段名，需要先判断该表的该字段是否存在，存在才执行改名语句，然后，不修改索引，如有需要还需独自删除创建
					// The lookup needs both names. For example, table T_A with column F_OLD and
					// new name F_NEW gives RENAME COLUMN T_A.F_OLD TO F_NEW.
					String queryExistColSql =  String.format(queryExistColumnSql, tableName,objectName);
					
					try(ResultSet result = statement.executeQuery(queryExistColSql)){
						if(result.next()) {
							String renameSql = String.format(renameColumnSql, tableName,objectName,newObjectName);
							statement.execute(renameSql);
						}
					}
				}
			}
		}
	}
}

/*
 * Drops an index only after the Derby catalog confirms that a conglomerate of that name belongs to
 * the given table, so a missing index is skipped instead of raising an error. Runs on the calling
 * routine's connection.
 */
package kd.bos.ksql.procedures.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class DropIndexProcedure {
	
	//查询索引语句
	private static final String queryIndexSql = "SELECT CONGLOMERATENAME FROM SYS.SYSCONGLOMERATES WHERE TABLEID IN (SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME ='%s' AND TABLETYPE='T') AND CONGLOMERATENAME='%s'";
	
	//删除的索引
	private static final String dropIndexSQL = "DROP INDEX %s";
	
	/**
	 * 删除索引
	 * @param idxName 索引名
	 * @param tableName 表名
	 * @throws SQLException
	 */
	public static void p_dropIdx(String idxName,String tableName) throws SQLException{
		try(Connection con = DriverManager.getConnection("jdbc:default:connection")){
			try(Statement statement = con.createStatement()){
				String queryIdxSql = String.format(queryIndexSql, tableName.toUpperCase(Locale.ENGLISH),idxName.toUpperCase(Locale.ENGLISH));
				try(ResultSet rs = statement.executeQuery(queryIdxSql)){
					// Both names are upper-cased to match catalog storage; a row means the index
					// exists on this table, and the drop then uses the bare index name.
					if(rs.next()) {
						//有索引，执行后续删除语句
						String dropIndexSql = String.format(dropIndexSQL,idxName.toUpperCase(Locale.ENGLISH));
						statement.execute(dropIndexSql);
					}
				}
			}
		}
	}
}

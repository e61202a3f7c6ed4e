/*
 * Runs a condition query and executes a second statement only when the first column matches the
 * expected flag. Exist "1" wants a true or 1 result, and exist "0" wants false, 0 or no row at
 * all. Both queries use the calling routine's connection.
 */
package kd.bos.ksql.procedures.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IfExistProcedure {
	
	private static final String DEFAULT_CONNECTION_URL = "jdbc:default:connection";
	/**
	 * 判断存储过程
	 * @param conditionSql
	 * @param exist
	 * @param execSql
	 * @throws SQLException
	 */
	public static void ifExist(String conditionSql,String exist,String execSql) throws SQLException{

		try(Connection con = DriverManager.getConnection(DEFAULT_CONNECTION_URL)){
			try(Statement stmt = con.createStatement()){
				try(ResultSet resultSet = stmt.executeQuery(conditionSql)){
					if(resultSet.next()) {
						Object ret = resultSet.getObject(1);
						if(ret instanceof Number) {
							// Only 1 and 0 are compared, so a count of 2 runs nothing under either
							// flag.
							long retLong = ((Number) ret).longValue();							
							
							if((retLong == 1 && "1".equals(exist)) || (retLong == 0 && "0".equals(exist))) {
								//条件满足情况，才执行脚本
								stmt.execute(execSql);
							}
						}else if(ret instanceof Boolean || ret.getClass() == boolean.class) {
							if(((boolean)ret && "1".equals(exist)) || (!(boolean)ret && "0".equals(exist))) {
								stmt.execute(execSql);
							}
						}else {
							// Results that are neither numbers nor booleans, such as strings, fail
							// here rather than being guessed at.
							throw new SQLException("Unsure result type, conditionSql:" + conditionSql + ",return value:" + ret + ",class:" + ret.getClass());
						}
					}else {
						if("0".equals(exist)) {
							//无记录返回，也代表不存在
							stmt.execute(execSql);
						}
					}
					
				}
			}
		}
	}
	
	


}

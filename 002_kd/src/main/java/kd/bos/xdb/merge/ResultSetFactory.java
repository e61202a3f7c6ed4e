/*
 * Chooses a wrapper for a shard query result based on the database type of the thread's current
 * holder, not connHolder. A non-null connHolder on a non-Oracle database gets WrapNextCloseAll.
 * MySQL or PostgreSQL without a connHolder get WrapNextCloseResultSet. Every other case returns
 * the result set unwrapped.
 */
package kd.bos.xdb.merge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.mergeengine.QueryConnHolder;

public class ResultSetFactory {

	public static ResultSet get(ResultSet resultSet, PreparedStatement ps,
			QueryConnHolder connHolder) throws SQLException {
		
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		if(connHolder != null && dbType != DBType.oracle) {
			return new WrapNextCloseAll(resultSet, ps, connHolder);
		}
		if(dbType == DBType.mysql || dbType == DBType.postgresql) {
			return new WrapNextCloseResultSet(resultSet, ps);
		}
		return resultSet;
	}

}

package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.Request;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;

/**
 * 在监控存储库(DBHelper.getDbConfig)上执行DBRequest; sql为KSQL, 按库类型翻译后执行
 */
public class DBStatement {

	public int executeDelete(DBRequest request) {
		return executeBatch(List.of(request), r -> ((DBRequest) r).getDeleteRequest())[0];
	}

	/**
	 * @return 每个请求更新的行数, 顺序同requests
	 */
	public int[] executeUpdateBatch(List<Request> requests) {
		return executeBatch(requests, r -> ((DBRequest) r).getUpdateRequest());
	}

	public int[] executeInsertBatch(List<Request> requests) {
		return executeBatch(requests, r -> ((DBRequest) r).getInsertRequest());
	}

	private int[] executeBatch(List<Request> requests, Function<Request, DBRequest.SqlRequest> sqlOf) {
		if (requests.isEmpty()) {
			return new int[0];
		}
		DBConfig dbConfig = getDbConfig();
		try (Connection con = DriverManager.getConnection(DBHelper.getDbUrl(dbConfig), dbConfig.getUserName(), dbConfig.getPassword())) {
			int[] counts = new int[requests.size()];
			for (int i = 0; i < requests.size(); i++) {
				DBRequest.SqlRequest r = sqlOf.apply(requests.get(i));
				try (PreparedStatement ps = con.prepareStatement(TransUtil.translate(r.getSql(), dbConfig.getEnumDbType().getValue()))) {
					setParams(ps, r.getParams());
					counts[i] = ps.executeUpdate();
				}
			}
			return counts;
		} catch (SQLException | SqlTranslateException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	private static void setParams(PreparedStatement ps, List<?> params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
		}
	}

	private static DBConfig getDbConfig() {
		DBConfig dbConfig;
		try {
			Class.forName("kd.bos.ksql.shell.Driver");
			dbConfig = DBHelper.getDbConfig();
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
		if (dbConfig == null) {
			throw new KDException(BosErrorCode.sQL, "monitor db is not configured");
		}
		return dbConfig;
	}
}

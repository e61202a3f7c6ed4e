/*
 * Runs DBRequest statements against the monitor database from DBHelper.getDbConfig over plain
 * JDBC. Every public call goes through withConnection, which opens a fresh connection, runs a
 * callback on it and closes it, turning SQL and KSQL translation errors into KDException. Each
 * statement's KSQL is translated for the configured database type before it is prepared, and its
 * parameters are bound in order by setParams.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;

/**
 * 在监控存储库(DBHelper.getDbConfig)上执行DBRequest; sql为KSQL, 按库类型翻译后执行
 */
public class DBStatement implements Statement {

	@Override
	public List<Result> executeQuery(Request request) {
		// Reads only the query part of the request and returns its rows as Row objects.
		return withConnection((con, dbType) -> query(con, dbType, ((DBRequest) request).getQueryRequest()));
	}

	@Override
	public int executeInsert(Request request) {
		// Single writes reuse the batch path with a one-element list and return its only count.
		return executeInsertBatch(List.of(request))[0];
	}

	@Override
	public int executeUpdate(Request request) {
		return executeUpdateBatch(List.of(request))[0];
	}

	@Override
	public int executeDelete(Request request) {
		// Statement has no batch delete, so this calls executeBatch directly with the delete
		// selector.
		return executeBatch(List.of(request), r -> ((DBRequest) r).getDeleteRequest())[0];
	}

	@Override
	public boolean execute(Request request) {
		DBRequest r = (DBRequest) request;
		// The existence check and the write share one connection: no rows means insert, otherwise
		// update, and the result says whether the write touched at least one row.
		return withConnection((con, dbType) -> {
			DBRequest.SqlRequest write = query(con, dbType, r.getQueryRequest()).isEmpty() ? r.getInsertRequest() : r.getUpdateRequest();
			return update(con, dbType, write) > 0;
		});
	}

	/**
	 * @return 每个请求更新的行数, 顺序同requests
	 */
	@Override
	public int[] executeUpdateBatch(List<Request> requests) {
		return executeBatch(requests, r -> ((DBRequest) r).getUpdateRequest());
	}

	@Override
	public int[] executeInsertBatch(List<Request> requests) {
		return executeBatch(requests, r -> ((DBRequest) r).getInsertRequest());
	}

	/**
	 * Runs the chosen statement of every request in list order on one connection, so counts[i]
	 * belongs to requests.get(i). An empty list returns at once without reading the config or
	 * connecting. No transaction is opened here, so statements run before a failure stay applied.
	 */
	private int[] executeBatch(List<Request> requests, Function<Request, DBRequest.SqlRequest> sqlOf) {
		if (requests.isEmpty()) {
			return new int[0];
		}
		return withConnection((con, dbType) -> {
			int[] counts = new int[requests.size()];
			for (int i = 0; i < requests.size(); i++) {
				counts[i] = update(con, dbType, sqlOf.apply(requests.get(i)));
			}
			return counts;
		});
	}

	private static int update(Connection con, int dbType, DBRequest.SqlRequest r) throws SQLException, SqlTranslateException {
		try (PreparedStatement ps = con.prepareStatement(TransUtil.translate(r.getSql(), dbType))) {
			setParams(ps, r.getParams());
			return ps.executeUpdate();
		}
	}

	/**
	 * Column labels are stored in lower case, so Row lookups ignore case: a label FNAME is found
	 * by getString("FName").
	 */
	private static List<Result> query(Connection con, int dbType, DBRequest.SqlRequest r) throws SQLException, SqlTranslateException {
		try (PreparedStatement ps = con.prepareStatement(TransUtil.translate(r.getSql(), dbType))) {
			setParams(ps, r.getParams());
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				List<Result> rows = new ArrayList<>();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						row.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), rs.getObject(c));
					}
					rows.add(new Row(row));
				}
				return rows;
			}
		}
	}

	/**
	 * Positions are 1-based in list order: [true, "x", null] binds 1, "x" and null. A null list
	 * binds nothing.
	 */
	private static void setParams(PreparedStatement ps, List<?> params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				Object p = params.get(i);
				// KSQL tables have no boolean columns: flags are 1/0
				ps.setObject(i + 1, p instanceof Boolean ? (((Boolean) p) ? 1 : 0) : p);
			}
		}
	}

	private interface SqlWork<T> {
		T run(Connection con, int dbType) throws SQLException, SqlTranslateException;
	}

	/**
	 * Opens one connection per call with the configured user and password and closes it even when
	 * work throws.
	 */
	private static <T> T withConnection(SqlWork<T> work) {
		DBConfig dbConfig = getDbConfig();
		Properties props = new Properties();
		props.setProperty("user", dbConfig.getUserName());
		props.setProperty("password", dbConfig.getPassword());
		// the console binds text to number and time columns (ids, timeouts); PostgreSQL casts untyped text
		props.setProperty("stringtype", "unspecified");
		try (Connection con = DriverManager.getConnection(DBHelper.getDbUrl(dbConfig), props)) {
			// The configured dbType must be one of DBType's values; its number tells TransUtil
			// which dialect to translate to.
			return work.run(con, dbConfig.getEnumDbType().getValue());
		} catch (SQLException | SqlTranslateException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	/**
	 * Loads the KSQL driver class so DriverManager can resolve the URL, then reads the config. Any
	 * failure, or a missing config, becomes a KDException with BosErrorCode.sQL.
	 */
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

/*
 * Routes SQL to pooled connections and provides the shared plumbing that concrete database engines
 * build on: per-thread access flags, connection lookup, resource cleanup, SQL cost logging, error
 * wrapping and per-dialect metadata queries. Every query helper first calls getConnection, which
 * parses the SQL's tables, picks a route key, enforces transaction and sharding rules and
 * optionally switches schema, and then hands the connection to the abstract query. Runtime
 * switches live in instance fields that configuration observers registered by init keep current.
 * Static caches for database configs and JDBC type maps are shared by all instances.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.api.TimeoutChecker;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.bundle.Resources;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.meta.MetaFactory;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.ksql.CONSTANT;
import kd.bos.ksql.schema.KSQLSchemaContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.LRUCacheMap;
import kd.bos.util.ThreadLocals;
import kd.bos.util.hint.SQLHintUtils;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Abstract base for the database engine; subclasses supply the actual query, update, execute and
 * batch work, while this class supplies connection acquisition, cleanup, logging and metadata
 * lookups around them.
 */
abstract class BaseDB {

	protected static final Log log = LogFactory.getLog("DB");

	/**
	 * Tag key under which traceConnection records the connection details; the next two are span
	 * names used by this class and its subclasses.
	 */
	protected static final String tracer_con = "con";
	protected static final String tracer_getconnection = "getconnection";
	protected static final String tracer_result_handle = "result_handle";

	private static final String SQL_HINT_TEMPLATE = "/*+%s*/";

	/**
	 * Marker for native-dialect SQL; getSqlWithAlgoKey keeps it in front of the hint, and
	 * setKSQLSchemaContext runs an explicit schema switch only for SQL that starts with it.
	 */
	private static final String DIALECT_PREFIX = "/*dialect*/";
	private static final int DIALECT_PREFIX_LENGTH = DIALECT_PREFIX.length();

	/**
	 * System property read with Boolean.getBoolean, so hints are added only when it is set to
	 * "true", ignoring case.
	 */
	private static final String SQL_WITH_ALGO_KEY = "db.sql.withAlgoKey";

	/**
	 * Audit key under which getConnection reports how many tables each SQL touches.
	 */
	private static final String audit_sql_table_count = "sql,sql_table_count";

	/**
	 * Per-thread switch checked before every connection request; it defaults to true and only
	 * setAccessible changes it.
	 */
	private static final ThreadLocal<AtomicBoolean> thAccessible = ThreadLocals.create(() -> new AtomicBoolean(true));
	/**
	 * Per-thread flag raised by queryAlone; while it is set, getConnection asks for an alone
	 * connection instead of the shared one.
	 */
	private static final ThreadLocal<AtomicBoolean> thQueryAlone = ThreadLocals.create(() -> new AtomicBoolean(false));

	/**
	 * Static sink shared by all instances; when non-null, logSQLCost writes to it instead of
	 * log.info.
	 */
	protected static SqlLogger sqlLogger;

	protected String dbLogTag = "";

	protected static final int fetch_size = 5000;
	protected static final String query_timeout_seconds = "db.query.timeout";
	protected int queryTimeoutSeconds = 300;

	/**
	 * Kept in step by the "db.sql.out" observer in init and by setSqlOut.
	 */
	protected boolean enableOutSQL = false;
	protected boolean errorLogWithConnection = false;

	/**
	 * When true, logSQLCost appends bound parameters and ExceptionWrapper is told to include them.
	 */
	private boolean logWithParameter = false;

	private boolean throwWithConnectionLifeCycle = false;
	private boolean sqlLogError = true;

	/**
	 * When true, getConnection refuses writable SQL inside a transaction that is already marked
	 * rollback-only.
	 */
	private boolean checkRollbackedWrite = false;

	/**
	 * When false, getJDBCDataTypes returns an empty map for DM, so FieldInfo entries from a DM
	 * database carry no JDBC type.
	 */
	private boolean getDMJDBCDataTypes = false;

	/**
	 * Chunk size for splitExecuteBatch; configured values are clamped by init to the range
	 * 500..10000.
	 */
	private int batchExecuteSplitSize = 5000;

	/**
	 * STRICT until the configuration observer in init delivers a mode.
	 */
	private ExceptionWrapper.ShowExceptionMode showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;

	/**
	 * Filled by getDBConfig under "tenant#account#routeKey"; nothing in this class removes
	 * entries, so the first config found for a key is reused.
	 */
	private static final Map<String, DBConfig> dbConfigCache = new ConcurrentHashMap<>();

	/**
	 * Registers one configuration observer per switch; each passes the field's current value as
	 * default and a callback that writes new values back into the field, so changes apply to a
	 * running instance.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void init() {
		ConfigurationUtil.observeBoolean("db.dm.getJDBCDataTypes", getDMJDBCDataTypes, value -> {
			getDMJDBCDataTypes = (Boolean) value;
		});

		ConfigurationUtil.observeBoolean("db.checkRollbackedWrite", checkRollbackedWrite, value -> {
			checkRollbackedWrite = (Boolean) value;
		});

		ConfigurationUtil.observeBoolean("db.sql.out", enableOutSQL, value -> {
			enableOutSQL = (Boolean) value;
		});
		ConfigurationUtil.observeBoolean("db.sql.logError", sqlLogError, value -> {
			sqlLogError = (Boolean) value;
		});
		ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter, value -> {
			logWithParameter = (Boolean) value;
		});
		ConfigurationUtil.observeBoolean("db.error.log.withconnection", errorLogWithConnection, value -> {
			errorLogWithConnection = (Boolean) value;
		});

		ConfigurationUtil.observeBoolean("db.error.throw.withConnectionLifeCycle", throwWithConnectionLifeCycle, value -> {
			throwWithConnectionLifeCycle = (Boolean) value;
		});

		// Out-of-range values are clamped with a warning, e.g. 20000 becomes 10000 and 100 becomes
		// 500.
		ConfigurationUtil.observeInteger("db.batchExecuteSplitSize", batchExecuteSplitSize, value -> {
			Integer newValue = (Integer) value;
			if (newValue > 10000) {
				newValue = 10000;
				log.warn("db.batchExecuteSplitSize value is greater than 10000, will be reset to 10000.");
			}
			if (newValue < 500) {
				newValue = 500;
				log.warn("db.batchExecuteSplitSize value is less than 500, will be reset to 500.");
			}
			batchExecuteSplitSize = newValue;
		});

		// Matching trims and ignores case, so " Safe " gives SAFE; null gives STRICT, and any
		// unrecognised text falls through to DEBUG like "debug" does.
		ConfigurationUtil.observeString("db.error.throw.showExceptionMode", "debug", value -> {
			String mode = (String) value;
			if (mode == null) {
				showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
			} else if ("safe".equalsIgnoreCase(mode.trim())) {
				showExceptionMode = ExceptionWrapper.ShowExceptionMode.SAFE;
			} else if ("strict".equalsIgnoreCase(mode.trim())) {
				showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
			} else if ("debug".equalsIgnoreCase(mode.trim())) {
				showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
			} else {
				showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
			}
		});
	}

	<T> T queryAlone(Callable<T> query) {
		// Nested calls run directly so only the outermost call owns the flag; any Throwable,
		// checked or not, leaves as a runtime exception.
		try {
			if (thQueryAlone.get().get()) {// 已经进入queryAlone，则不再独占连接
				return query.call();
			}
			try {
				thQueryAlone.get().set(true);
				return query.call();
			} finally {
				// Cleared in finally so a failing query never leaves the thread permanently in
				// alone mode.
				thQueryAlone.get().set(false);
			}
		} catch (Throwable e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	abstract QueryTimeout timeout(int seconds);

	/**
	 * Core query contract used by every helper here: when a result holder is returned, callers
	 * release it through getResource().closeWithConnection(), either at once or when the produced
	 * DataSet closes.
	 */
	abstract <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
			ResultSetHandler<T> rh, boolean wrapResource, Object... params);

	abstract int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts, List<AutoCloseable> tempTableList);

	abstract int update(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
			List<AutoCloseable> tempTableList, Object... params);

	abstract boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts,
			List<AutoCloseable> tempTableList);

	abstract int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts,
			List<AutoCloseable> tempTableList);

	abstract DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable);

	abstract PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable auditable);

	abstract <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception;

	abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, String query, Object[] params, TraceSpan ts)
			throws SQLException;

	/**
	 * Looks the name up in KSQL_USERTABLES twice, first as the original snapshot table and, only
	 * if that finds no row, as the prototype table; an unsharded name is the same in both lookups,
	 * so a missing table costs two queries.
	 */
	boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return false;
		}

		// TiDB names are upper-cased before lookup, using the ENGLISH locale so the result does
		// not depend on the server locale.
		if (getDBType(dbRoute) == DBType.TiDB) {
			tableName = tableName.toUpperCase(Locale.ENGLISH);
		}
		String oriTableName = getOriginalsnapTableNameIfShardingTable(tableName);
		String protoTableName = getProtoTableNameIfShardingTable(tableName);
		String tableSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
		return query(dbRoute, tableSql, new Object[] { oriTableName }, rs -> rs.next(), ts)
				|| query(dbRoute, tableSql, new Object[] { protoTableName }, rs -> rs.next(), ts);
	}

	/**
	 * Uses a plain "show tables" without the dialect marker; null names and tables whose
	 * lower-cased names begin with "temp_" or "tmp_" are skipped, e.g. "TMP_ABC" is dropped.
	 */
	List<String> getTables(DBRoute dbRoute, TraceSpan ts) {
		String sql = "show tables";
		return query(dbRoute, sql, null, rs -> {
			List<String> result = new LinkedList<>();
			while (rs.next()) {
				String tableName = rs.getString(1);
				if (tableName == null) { // 防止空指针问题
					continue;
				}
				String tableNameLowerCase = tableName.toLowerCase();
				if (tableNameLowerCase.startsWith("temp_") || tableNameLowerCase.startsWith("tmp_")) { // 去掉temp_，tmp_开头的临时表
					continue;
				}
				result.add(tableName);
			}
			return new ArrayList<>(result);
		}, ts);
	}

	/**
	 * Checks the name exactly as given, without sharding translation or the TiDB upper-casing done
	 * by exitsTable.
	 */
	boolean exitsTableForManger(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return false;
		}
		String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
		return query(dbRoute, sql, new Object[] { tableName }, rs -> rs.next(), ts);
	}

	/**
	 * Only the table name is translated to its original snapshot form; the index name is matched
	 * as passed.
	 */
	boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {
			return false;
		}
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		String sql = "SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_TABNAME=? and KSQL_INDNAME=?";
		return query(dbRoute, sql, new Object[] { tableName, indexName }, rs -> rs.next(), ts);
	}

	/**
	 * Null or fewer than two routes count as the same database; otherwise each route's connection
	 * reports its sharing id and the answer is true only when at most one distinct id is seen, so
	 * duplicate routes are harmless.
	 */
	boolean isUseTheSameDatabase(String... dbRoutes) {
		if (dbRoutes == null || dbRoutes.length < 2) {
			return true;
		}
		Set<String> ids = new HashSet<>();
		for (String dbRoute : dbRoutes) {
			try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(dbRoute, false)) {
				ids.add(con.getDBConfig().getSharingId());
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
		}
		return ids.size() < 2;
	}

	<T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
		return query(dbRoute, sql, params, rh, ts, null);
	}

	<T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts,
			List<AutoCloseable> tempTableList) {
		// The connection is closed by the engine and the resource is released right after the
		// handler returns, so the handler must read everything it needs from the ResultSet inside
		// itself.
		QueryResult<T> ret = query(dbRoute, getConnection(dbRoute, sql, ts), true, sql, rh, true, params);
		if (ret.getResource() != null) {
			ret.getResource().closeWithConnection();
		}

		// Temporary tables are closed only after the result has been produced, since the SQL may
		// read from them.
		releaseTempTableList(tempTableList);
		return ret.getResult();
	}

	DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta,
			TraceSpan ts) {
		return queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts, null);
	}

	/**
	 * Unlike query, the connection stays open after this method returns; it is released, along
	 * with the temporary tables, only when the caller closes the DataSet, so callers must close
	 * it.
	 */
	DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta,
			TraceSpan ts, List<AutoCloseable> tempTableList) {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		// The hint is added after getConnection, so table parsing and routing see the SQL without
		// the hint.
		sql = getSqlWithAlgoKey(algoKey, sql);
		QueryResult<DataSet> ret = query(dbRoute, con, false, sql, rs -> {
			// Row metadata is built from, or used to fix, the given QueryMeta using the
			// connection's database type, and the ResultSet is converted to match it before the
			// DataSet reads it.
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
			rs = qm.convertResultSet(rs);
			return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
		}, false, params);
		DataSet ds = ret.getResult();
		ds.addListener(new DataSet.Listener() {
			@Override
			public void afterClosed() {
				if (ret.getResource() != null) {
					ret.getResource().closeWithConnection();
				}

				releaseTempTableList(tempTableList);
			}
		});
		return ds;
	}

	/**
	 * Same lifetime rules as queryDataSet, except that no temporary tables are tracked.
	 */
	PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int fetchSize,
			QueryMeta queryMeta, TraceSpan ts) {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		sql = getSqlWithAlgoKey(algoKey, sql);
		QueryResult<PeekingDataSet> ret = query(dbRoute, con, false, sql, rs -> {
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
			rs = qm.convertResultSet(rs);
			return new PeekingDataSet(algoKey, rs, qm.getRowMeta(), fetchSize);
		}, false, params);
		PeekingDataSet ds = ret.getResult();
		// With a remaining DataSet the resource is closed when that DataSet closes; when
		// getRemaining() is null no listener can be attached, so the resource is closed before
		// returning.
		if (ds.getRemaining() != null) {
			ds.getRemaining().addListener(new DataSet.Listener() {
				@Override
				public void afterClosed() {
					if (ret.getResource() != null) {
						ret.getResource().closeWithConnection();
					}
				}
			});
		} else {
			if (ret.getResource() != null) {
				ret.getResource().closeWithConnection();
			}
		}
		return ds;
	}

	private String getSqlWithAlgoKey(String algoKey, String sql) {

		if (!Boolean.getBoolean(SQL_WITH_ALGO_KEY)) {
			return sql;
		}
		if (null == algoKey || "".equals(algoKey.trim())) {
			log.warn("AlgoKey is null or empty.", new Throwable("AlgoKey_Empty_Stack"));
			return sql;
		}
		if (algoKey.length() > 128) {
			log.warn("AlgoKey is too long:{} .", algoKey);
			return sql;
		}
		algoKey = algoKeyFilter(algoKey);
		String hintString = String.format(SQL_HINT_TEMPLATE, algoKey);

		boolean isDialect = false;
		// The SQL is trimmed only on this path, so leading blanks before a dialect marker do not
		// hide it.
		sql = sql.trim();
		if (sql.startsWith(DIALECT_PREFIX)) {
			isDialect = true;
			sql = sql.substring(DIALECT_PREFIX_LENGTH);
			// Repeated markers are all stripped so exactly one is put back ahead of the hint.
			while (sql.startsWith(DIALECT_PREFIX)) {
				sql = sql.substring(DIALECT_PREFIX_LENGTH);
			}
		}
		if (isDialect) {
			return DIALECT_PREFIX + hintString + sql;
		} else {
			return hintString + sql;
		}
	}

	private String algoKeyFilter(String algoKey) {
		byte[] bytes = algoKey.getBytes();
		byte[] result = new byte[bytes.length];
		int length = 0;

		for (byte b : bytes) {
			boolean allow = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9');
			// 下划线
			allow |= b == '_';
			// 点号
			allow |= b == 0X2E;
			// 美元符号
			allow |= b == 0x24;

			if (allow) {
				result[length] = b;
				length++;
			}
		}

		return new String(Arrays.copyOf(result, length));
	}

	/**
	 * Affects only the calling thread; checkAccessible then rejects every SQL on that thread until
	 * it is set back to true.
	 */
	void setAccessible(boolean accessible) {
		AtomicBoolean b = thAccessible.get();
		b.set(accessible);
	}

	/**
	 * Runs at the start of every getConnection through checkThreadContext; the exception message
	 * includes the rejected SQL.
	 */
	void checkAccessible(String sql) {
		if (!thAccessible.get().get())
			throw new IllegalArgumentException("[" + Thread.currentThread()
					+ Resources.get("bos-dbengine", "AbstractDBImpl_0", "]线程, DB已被设置为不可使用: ") + sql);
	}

	/**
	 * Also writes the system property, but a later "db.sql.out" configuration change can overwrite
	 * the field again through the observer.
	 */
	void setSqlOut(boolean sqlOut) {
		System.setProperty("db.sql.out", String.valueOf(sqlOut));
		this.enableOutSQL = sqlOut;
	}

	boolean isSqlOut() {
		return this.enableOutSQL;
	}

	boolean isErrorLogWithConnection() {
		return this.errorLogWithConnection;
	}

	public boolean isThrowWithConnectionLifeCycle() {
		return this.throwWithConnectionLifeCycle;
	}

	/**
	 * Passed on to XDBLog as well so both layers log SQL to the same sink.
	 */
	static void setSqlLogger(SqlLogger sqlLogger) {
		BaseDB.sqlLogger = sqlLogger;
		XDBLog.setSqlLogger(sqlLogger);
	}

	/**
	 * Steps run in a fixed order: thread and accessibility checks, timeout check, statistics,
	 * route-key choice, audit, connection lookup, then read or write gating and transaction
	 * checks, schema switch and tracing. Any failure, including a null route, leaves as a wrapped
	 * runtime exception.
	 */
	protected DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan parentSpan) {
		try (TraceSpan ts = Tracer.create("DB", tracer_getconnection)) {
			checkThreadContext(sql);

			TimeoutChecker.checkIfSetup();

			DBStat dbStat = DBStat.get();
			if (dbStat != null) {
				dbStat.getSQLList().add(sql);
			}

			try {
				if (dbRoute == null)
					throw new IllegalArgumentException(Resources.get("bos-dbengine", "AbstractDBImpl_1",
							"dbRoute不能为null, sql=") + sql);
				// Parses the SQL once to learn its main table, every table it touches and whether
				// it writes; those drive routing, read-only mode and the sharding waits.
				RWTableInfo si = RWTableInfo.parseRWTableInfo(sql);
				String routeKey;
				// A route with an empty table route key always uses its plain route key; otherwise
				// the main table picks the key, falling back to the plain key when the SQL has no
				// main table.
				if (dbRoute.hasEmptyTableRouteKey())
					routeKey = dbRoute.getRouteKey();
				else if (si.getMainTable() != null)
					routeKey = dbRoute.getTableRouteKey(si.getMainTable());
				else
					routeKey = dbRoute.getRouteKey();

				DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
				String[] tableNames = si.getAllTables().toArray(new String[si.getAllTables().size()]);

				DelegateConnection con;

				if (Audit.isEnable() && Audit.isEnable(audit_sql_table_count)) {
					Audit.auditDirect(audit_sql_table_count, tableNames.length, 0, 0, new Object[] { sql });
				}
				// The second argument asks for a read-only connection whenever the SQL does not
				// write.
				if (thQueryAlone.get().get())
					con = (DelegateConnection) TX.__getAloneConnection(routeKey, !si.isWritedSQL(), si.getMainTable(),
							tableNames);
				else
					con = (DelegateConnection) TX.__getConnection(routeKey, !si.isWritedSQL(), si.getMainTable(),
							tableNames);

				TXImplicitObject.initConnectSetImplicitOutOfTX(con);

				// Writes wait until every touched table is writable and are recorded on the
				// connection before the transaction checks run.
				if (si.isWritedSQL()) {
					dbShardingRuntime.waitForWriteable(tableNames);
					con.addWrited(sql);

					if (TX.inTX()) {
						// Only enforced when checkRollbackedWrite is on; otherwise writes still go
						// through in a rollback-only transaction.
						if (checkRollbackedWrite && TX.__getTXContext().isRollback())
							throw new IllegalStateException(
									"Current transaction has been marked as rollback-only, can not continue to execute writable sql: "
											+ sql);
						try {
							// A failure here means the transaction would write to a second
							// database; it is logged and rethrown with the SQL in the message.
							TX.__checkMultiDBWrited();
						} catch (Exception ex) {
							String msg = Resources.get("bos-dbengine", "AbstractDBImpl_2",
									"一个事务内不能同时写入多个数据库，SQL: %s", new Object[] { sql });
							log.error(msg, ex);
							throw new RuntimeException(msg, ex);
						}
						// Marks on the root transaction handle that the written part of the
						// transaction has begun.
						TX.__getTransRootTXHandle().__beginOfWrittedDuration();
					}
				} else {
					dbShardingRuntime.waitForReadable(tableNames);
				}

				// Schema switching happens only when connection sharding is enabled globally.
				if (CONSTANT.CONNECTION_SHARD) {
					setKSQLSchemaContext(routeKey, con, sql);
				}
				traceConnection(con, si.isWritedSQL(), ts);
				return con;
			} catch (Exception ex) {
				throw KDExceptionKit.wrapRuntimeException(ex);
			}
		}
	}

	/**
	 * Adds a tag only when tracing is on for the DB type and its "con" tag, e.g. "inTX=true,
	 * propagation=..., sql_rw=w, con_rw=rw, url=..."; when the URL cannot be read, the error
	 * message takes its place.
	 */
	private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan ts) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB")
				&& TraceConfig.isTagEnable("DB", tracer_con)) {
			String url;
			try {
				url = con.getSimpleURL();
			} catch (SQLException e) {
				url = e.getMessage();
			}
			String tagValue = "inTX=" + con.inTX() + ", propagation=" + con.getTXPropagation() + ", sql_rw="
					+ (writedSQL ? "w" : "r") + ", con_rw=" + (con.currentIsUseForReadOnly() ? "r" : "rw") + ", url="
					+ url;

			ts.addTag(tracer_con, tagValue);
		}
	}

	/**
	 * Sets the schema in KSQLSchemaContext and on the connection: MySQL, TDSQL and TiDB use the
	 * config's schema, PostgreSQL uses its mode, and any other type clears the context instead.
	 * When no config is found, nothing is changed.
	 */
	private void setKSQLSchemaContext(String routeKey, DelegateConnection connection, String sql) throws SQLException {
		RequestContextInfo contextInfo = RequestContextInfo.get();
		DBConfig dbConfig = getDBConfig(contextInfo, routeKey);
		if (dbConfig != null) {
			DBType dbType = dbConfig.getDBType();
			if (dbType != DBType.MySQL && dbType != DBType.PostgreSQL && dbType != DBType.TDSQL
					&& dbType != DBType.TiDB) {
				KSQLSchemaContext.clear();
				return;
			}
			String schema = (dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB)
					? dbConfig.getSchema()
					: dbConfig.getMode();
			// Dialect SQL also gets an explicit "use <schema>" or "set search_path to <schema>"
			// statement run on the connection before it.
			if (sql.trim().startsWith(DIALECT_PREFIX)) {
				String changeSql = (dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB)
						? "use "
						: "set search_path to ";
				connection.setCurrentSchema(schema);
				try (Statement statement = connection.createStatement()) {
					statement.execute(DIALECT_PREFIX + changeSql + schema);
				}
			}
			KSQLSchemaContext schemaContext = KSQLSchemaContext.getOrCreate();
			schemaContext.setRouteKey(routeKey);
			schemaContext.setSchema(schema);
			schemaContext.setChangeSchema(true);
			connection.setCurrentSchema(schema);
		}
	}

	/**
	 * Cached per tenant, account and route key, e.g. "t1#a1#main"; only the first config returned
	 * is used, and an empty result is not cached, so the lookup repeats on the next call.
	 */
	private DBConfig getDBConfig(RequestContextInfo contextInfo, String routeKey) {
		String tenantId = contextInfo.getTenantId();
		String accountId = contextInfo.getAccountId();
		String key = tenantId + '#' + accountId + '#' + routeKey;
		DBConfig config = dbConfigCache.get(key);
		if (config == null) {
			List<DBConfig> configs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, true);
			if (configs.isEmpty()) {
				return null;
			}
			config = configs.get(0);
			dbConfigCache.put(key, config);
		}
		return config;
	}

	/**
	 * Enforced when the "bos.checkThreadContext" property is unset or exactly "true"; any other
	 * value turns the check off. On an unmanaged thread the error is logged with a stack, the
	 * managed-thread trace is appended when that feature is on, and a RuntimeException is thrown.
	 */
	private void checkThreadContext(String sql) {
		checkAccessible(sql);
		String checkProperty = System.getProperty("bos.checkThreadContext");
		if ((checkProperty == null || "true".equals(checkProperty)) && ManagedThreadFeature.isManaged() == false) {
			String msg = Resources.get("bos-dbengine", "AbstractDBImpl_3",
					"[%s]请使用线程池(ThreadPools)创建的线程访问数据库:%s", new Object[] { Thread.currentThread(), sql });
			if (ManagedThreadFeature.isTraceManagedThreadFeatureEnabled()) {
				msg = msg + '\n' + ManagedThreadFeature.getAndRemoveManagedThreadTrace();
			}
			log.error(msg, new Throwable("Db thread context check fail."));
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Builds the wrapper from the current configuration switches and logs it when sqlLogError is
	 * on; it returns the throwable for the caller to throw and does not throw it itself.
	 */
	protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object... params) {

		ExceptionWrapper.Builder builder = ExceptionWrapper.newBuilder();
		builder.setCause(cause).setConn(conn).setSql(sql).setParams(params).setErrorLogWithConnection(errorLogWithConnection)
				.setThrowWithConnectionLifeCycle(throwWithConnectionLifeCycle).setLogWithParameter(logWithParameter)
				.setShowExceptionMode(showExceptionMode);
		ExceptionWrapper wrapper = builder.build();

		if (sqlLogError) {
			log.error(wrapper.getLogCause());
		}

		return wrapper.getRethrowCause();
	}

	/**
	 * shouldRollback is passed to the connection's own close; SQLExceptions from closing are
	 * swallowed so cleanup never replaces the original error.
	 */
	protected void close(DelegateConnection conn, boolean shouldRollback) {
		if (conn != null)
			try {
				conn.close(shouldRollback);
			} catch (SQLException ex) {
			}
	}

	/**
	 * Already-closed result sets are skipped and close errors are ignored.
	 */
	protected void close(ResultSet rs) {
		try {
			if (rs != null && !rs.isClosed())
				rs.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Already-closed statements are skipped and close errors are ignored.
	 */
	protected void close(Statement stmt) {
		try {
			if (stmt != null && !stmt.isClosed())
				stmt.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Every entry is attempted, since a failure closing one is caught and the loop moves on to the
	 * next.
	 */
	protected void releaseTempTableList(List<AutoCloseable> tempTableReleaseList) {
		if (tempTableReleaseList == null || tempTableReleaseList.isEmpty()) {
			return;
		}
		for (AutoCloseable tempTable : tempTableReleaseList) {
			try {
				tempTable.close();
			} catch (Exception ex) {
			}
		}
	}

	protected void audit(String sql) {
		SqlAuditor.auditAll(sql);
	}

	/**
	 * Formats at most 200 parameters, quoting strings; e.g. [1, "a", null] gives "1,'a',null", and
	 * 250 parameters give the first 200 followed by "...(250)".
	 */
	private String toParameterString(Object[] params) {
		if (params == null || params.length == 0) {
			return "";
		}
		int len = Math.min(200, params.length);
		StringBuilder s = new StringBuilder(len * 8);
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				s.append(',');
			}
			if (params[i] instanceof String) {
				s.append('\'').append(params[i]).append('\'');
			} else {
				s.append(params[i]);
			}
		}
		if (len < params.length) {
			s.append("...(").append(params.length).append(')');
		}
		return s.toString();
	}

	protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params, long ts) {
		// Parameters are forwarded only when logWithParameter is on, so nothing about them is
		// built otherwise.
		logSQLCost(dbRoute, con, sql, logWithParameter ? Collections.singletonList(params) : null, ts);
	}

	protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList,
			long ts) {
		// The message is built only when there is a sink: a custom sqlLogger or INFO logging. The
		// header reads like "<tag>----sql@<route>-><connection route>#con<id>(readonly)----".
		if (sqlLogger != null || log.isInfoEnabled()) {
			long ms = System.currentTimeMillis() - ts;

			boolean readonly = con.getDBConfig().isReadOnly();

			StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(dbRoute.getRouteKey())
					.append("->").append(con.getRouteKey()).append("#con").append(con.id());
			if (readonly)
				msg.append("(readonly)");
			msg.append("----\r\n");
			TraceSpan traceSpan = TracerImpl.getCurrent();
			// Cost detail needs the concrete span type; errors while adding it are logged and do
			// not stop the SQL log line.
			if (traceSpan instanceof TraceSpanImpl) {
				try {
					appendCostDetail(ms, msg, (TraceSpanImpl) traceSpan);
				} catch (Exception e) {
					log.error("DB append cost detail error:" + e.getMessage(), e);
				}
			}
			msg.append(SQLHintUtils.getSQLHints()).append(sql);
			if (logWithParameter && paramsList != null && paramsList.size() > 0) {
				int i = 0;
				for (Object[] params : paramsList) {
					if (params != null && params.length > 0) {
						msg.append("\r\n").append(toParameterString(params));
					}
					// At most 20 entries are examined, counting empty ones; e.g. with 25 parameter
					// rows, 20 are considered and "...(25)" is appended.
					if (++i == 20) {
						msg.append("\r\n...(").append(paramsList.size()).append(')');
						break;
					}
				}
			}
			msg.append("\r\n");
			if (sqlLogger != null)
				sqlLogger.logMessage(msg.toString());
			else
				log.info(msg.toString());
		}

	}

	/**
	 * Appends "#cost:Nms", then the per-method costs, own span type first and then the other
	 * types, e.g. " include(a:1ms, b:2ms ...)". The own type's entry is removed from the span's
	 * map while doing so, which changes the span's state.
	 */
	private void appendCostDetail(long ms, StringBuilder msg, TraceSpanImpl traceSpan) {
		msg.append("#cost:").append(traceSpan.getCost()).append("ms");
		LRUCacheMap<String, LRUCacheMap<String, Integer>> treeCostMap = traceSpan.getTreeCostMap();
		if (!treeCostMap.isEmpty()) {
			msg.append(" include(");
			appendMethodCost(msg, treeCostMap.get(traceSpan.getType()));
			treeCostMap.remove(traceSpan.getType());
			treeCostMap.forEach((k, v) -> {
				msg.append(", ");
				appendMethodCost(msg, v);
			});
			msg.append(" ...)");
		}
		msg.append("\r\n");
	}

	/**
	 * Writes "name:ms" pairs separated by commas; an AtomicInteger serves as the counter because
	 * the lambda cannot change a local int.
	 */
	private void appendMethodCost(StringBuilder msg, LRUCacheMap<String, Integer> nameCostMap) {
		if (nameCostMap != null && !nameCostMap.isEmpty()) {
			AtomicInteger n = new AtomicInteger();
			nameCostMap.forEach((k, v) -> {
				if (n.getAndIncrement() > 0) {
					msg.append(", ");
				}
				msg.append(k).append(':').append(v).append("ms");
			});
		}
	}

	/**
	 * Column data comes from the dialect's metadata service for the original snapshot table; the
	 * JDBC type is set only when the upper-cased data type name is found in the driver's type map.
	 */
	protected List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0)
			return Collections.emptyList();

		List<FieldInfo> ret = new ArrayList<>(16);
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		Map<String, Integer> jdbcDataTypes = getJDBCDataTypes(dbRoute);
		for (Column column : columns) {
			FieldInfo fieldInfo = new FieldInfo();
			fieldInfo.setFieldName(column.getColumnName());
			fieldInfo.setDataType(column.getDataType());
			fieldInfo.setFieldId(column.getColumnId());
			fieldInfo.setDataLength(column.getDataLength());
			fieldInfo.setDataPrecision(column.getDataPrecision());
			fieldInfo.setDataScale(column.getDataScale());
			fieldInfo.setDataDefault(column.getDataDefault());
			fieldInfo.setNullable(column.isNullable());
			fieldInfo.setFieldComment(column.getColumnComment());
			if (jdbcDataTypes.containsKey(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH))) {
				fieldInfo.setJDBCDataType(
						jdbcDataTypes.get(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH)).intValue());
			}
			ret.add(fieldInfo);
		}

		return ret;
	}

	/**
	 * Metadata names are case-sensitive per dialect: the MySQL family keeps the name as given, the
	 * PostgreSQL family lower-cases it, and all others upper-case it, e.g. "t_bd" on Oracle
	 * becomes "T_BD".
	 */
	private String getMetaTableName(DBType dbType, String tableName) {
		if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return tableName;
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType) {
			return tableName.toLowerCase();
		}
		return tableName.toUpperCase();
	}

	/**
	 * Every supported dialect returns column name then data type; an unlisted type throws.
	 */
	private String getFieldInfoQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ?";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/SELECT column_name,data_type FROM information_schema.COLUMNS"
					+ " WHERE table_name = ? AND table_schema = SCHEMA ()";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType) {
			return "/*dialect*/SELECT column_name,data_type FROM information_schema.columns"
					+ " WHERE table_name = ?";
		} else if (DBType.Derby == dbType) {
			return "/*dialect*/SELECT COLUMNNAME,COLUMNDATATYPE FROM SYS.SYSCOLUMNS SYSCOLS LEFT JOIN SYS.SYSTABLES SYSTABS ON SYSCOLS.REFERENCEID=SYSTABS.TABLEID AND SYSTABS.TABLETYPE='T' WHERE TABLENAME =?";
		} else if (DBType.SQLServer == dbType) {
			return "/*dialect*/select B.name as column_name, T.name as data_type from sys.tables A inner join sys.columns B ON B.object_id = A.object_id INNER JOIN sys.types T on B.user_type_id = T.user_type_id LEFT JOIN sys.extended_properties C ON C.major_id = B.object_id AND C.minor_id = B.column_id LEFT JOIN sys.syscomments D ON D.id = B.default_object_id WHERE A.name = ?";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ?";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Each row is one index column; rows are grouped by index name, keeping column order within an
	 * index. The HashMap does not keep index order, and the try block closes the DataSet, which
	 * releases its connection.
	 */
	protected List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0)
			return Collections.emptyList();

		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		DBType dbType = getDBType(dbRoute);
		try (DataSet ds = queryDataSet("getIndexInfo", dbRoute, getIndexInfoQuerySql(dbType, tableName),
				new Object[] { getMetaTableName(dbType, tableName) }, null, ts)) {
			Map<String, IndexInfo> retMap = new java.util.HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				String indexName = row.getString(0);
				String fieldName = row.getString(1);
				String sortType = row.getString(2);
				String descColumnName = row.getString(3);

				// 当索引为desc时，oracle会返回[SYS_NC00008$, (e||'_e_id'), DESC]
				IndexInfo existIndexInfo = retMap.get(indexName);
				// Descending columns come back as expressions; when an expression is present the
				// field name is taken from it with double quotes removed.
				if (descColumnName != null && "DESC".equals(sortType)) {
					// 转换成column_name=e_id， 过滤掉双引号
					fieldName = descColumnName.replace("\"", "");
				}
				if (existIndexInfo != null) {
					existIndexInfo.addIndexFieldInfo(new IndexInfo.IndexFieldInfo(fieldName, sortType));
				} else {
					List<IndexInfo.IndexFieldInfo> indexFieldInfo = new ArrayList<>(8);
					indexFieldInfo.add(new IndexInfo.IndexFieldInfo(fieldName, sortType));
					retMap.put(indexName, new IndexInfo(indexName, indexFieldInfo));
				}
			}
			return new ArrayList<>(retMap.values());
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Every dialect returns the same four columns in order: index name, column name, sort type and
	 * descending expression (NULL placeholder where unused), which getIndexInfo reads by position.
	 */
	private String getIndexInfoQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name FROM USER_INDEXES uidx LEFT JOIN user_ind_expressions uie ON uie.index_name = uidx.index_name,"
					+ "USER_IND_COLUMNS uidxc WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name AND uidx.table_name= ?"
					+ " ORDER BY uidx.uniqueness DESC";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/SELECT INDEX_NAME, COLUMN_NAME, if(`COLLATION`='A','ASC','DESC') SORT_TYPE, null as PLACE_HOLDER "
					+ "FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = SCHEMA() AND (TABLE_NAME = ?)";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType) {
			return "/*dialect*/SELECT c2.relname AS index_name, pg_get_indexdef (c2.oid,(i.keys ).n, FALSE) AS COLUMN_NAME, CASE i.indoption [ (i.keys ).n - 1 ] & 1 WHEN 1 THEN 'DESC' ELSE 'ASC' END AS sort_type, NULL AS place_holder FROM pg_class c1 JOIN ("
					+ " SELECT i.indexrelid, i.indrelid, i.indoption, information_schema._pg_expandarray (i.indkey) AS keys FROM pg_index i"
					+ " ) i ON (c1.oid = i.indrelid) JOIN pg_class c2 ON (c2.oid = i.indexrelid)"
					+ " JOIN pg_am am ON (c2.relam = am.oid) WHERE c1.relname = ?";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name FROM USER_INDEXES uidx LEFT JOIN USER_ind_expressions uie ON uie.index_name = uidx.index_name,"
					+ "USER_IND_COLUMNS uidxc WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name AND uidx.table_name= ?"
					+ " ORDER BY uidx.uniqueness DESC";
		} else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Only when XDB is enabled and sharding is enabled for this table is the prototype name
	 * returned; otherwise the name is unchanged.
	 */
	@Deprecated
	String getProtoTableNameIfShardingTable(String tableName) {
		if (DB.isXDBEnable()) {
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
			if (config != null && config.isEnabled()) {
				TableName tn = TableName.of(tableName);
				return tn.getPrototypeTable();
			}
		}
		return tableName;
	}

	/**
	 * Same rule as above, but returns the original snapshot table name.
	 */
	String getOriginalsnapTableNameIfShardingTable(String tableName) {
		if (DB.isXDBEnable()) {
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
			if (config != null && config.isEnabled()) {
				TableName tn = TableName.of(tableName);
				return tn.getOriginalsnapTable();
			}
		}
		return tableName;
	}

	/**
	 * Borrows a connection only to read its type and closes it through try-with-resources, so each
	 * call costs one connection lookup; unknown types fail with the driver's product name in the
	 * message.
	 */
	public DBType getDBType(DBRoute dbRoute) {
		try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
			switch (((DelegateConnection) con).getDBType()) {
			case mysql:
				return DBType.MySQL;
			case gs100:
				return DBType.GS100;
			case oracle:
				return DBType.Oracle;
			case postgresql:
				return DBType.PostgreSQL;
			case sqlserver:
				return DBType.SQLServer;
			case gaussdb:
				return DBType.GaussDB;
			case dm:
				return DBType.DM;
			case gs:
				return DBType.GS;
			case kingbase:
				return DBType.KingBase;
			case derby:
				return DBType.Derby;
			case vastbase:
				return DBType.Vastbase;
			case tdsql:
				return DBType.TDSQL;
			case gbase:
				return DBType.Gbase;
			case tidb:
				return DBType.TiDB;
			case yasdb:
				return DBType.YasDB;
			case oceanbase_oracle:
				return DBType.OceanBase_Oracle;
			default:
				throw new RuntimeException(
						Resources.get("bos-dbengine", "DB_0", "不支持数据库类型: ") + ((DelegateConnection) con).getDBType() + "/"
								+ con.getMetaData().getDatabaseProductName().toLowerCase());
			}
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	/**
	 * Each query returns the key column name first; the Oracle and PostgreSQL families order it by
	 * key position.
	 */
	private String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ?"
					+ " order by position";
		} else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			return "/*dialect*/select column_name from information_schema.key_column_usage where table_name = ?"
					+ " and TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY'";
		} else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType
				|| DBType.Vastbase == dbType || DBType.Gbase == dbType) {
			return "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = ?"
					+ " order by kcu.ordinal_position";
		} else if (DBType.SQLServer == dbType) {
			return "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= ?";
		} else if (DBType.Derby == dbType) {
			return "SELECT CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS WHERE TABLEID IN (SELECT Tableid FROM SYS.SYSTABLES WHERE tablename =?"
					+ " and tabletype='T') AND TYPE = 'P';";
		} else if (DBType.YasDB == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ?";
		}  else {
			throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
		}
	}

	/**
	 * Collects the first column of each row in query order; an empty name gives an empty list
	 * without any query.
	 */
	protected List<String> getPrimaryKeys(DBRoute dbRoute, String tableName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0)
			return Collections.emptyList();

		tableName = getOriginalsnapTableNameIfShardingTable(tableName);

		DBType dbType = getDBType(dbRoute);
		try (DataSet ds = queryDataSet("getPrimaryKeys", dbRoute,
				getPrimaryKeysQuerySql(dbType, tableName), new Object[] { getMetaTableName(dbType, tableName) },
				null, ts)) {
			List<String> ret = new ArrayList<>(1);
			while (ds.hasNext()) {
				Row row = ds.next();
				ret.add(row.getString(0));
			}
			return ret;
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Reads column names from KSQL_USERCOLUMNS for the original snapshot table, in the order the
	 * database returns them.
	 */
	protected List<String> getColumnNames(DBRoute dbRoute, String table, TraceSpan ts) {
		table = this.getOriginalsnapTableNameIfShardingTable(table);
		String sql = "SELECT KSQL_COL_NAME FROM KSQL_USERCOLUMNS WHERE KSQL_TABNAME =?";
		return query(dbRoute, sql, new Object[] { table }, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> columnNames = new ArrayList<>(16);
				while (rs.next())
					columnNames.add(rs.getString(1));
				return columnNames;
			}
		}, ts);
	}

	/**
	 * True only when a column with this name, compared ignoring case, exists and is nullable; a
	 * missing column gives false.
	 */
	public boolean columnIsNullable(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		List<Column> nullableColumns = columns.stream()
				.filter(column -> column.getColumnName().equalsIgnoreCase(columnName) && column.isNullable())
				.collect(Collectors.toList());
		return !nullableColumns.isEmpty();
	}

	/**
	 * Null column names or a table without columns give false; otherwise the name is matched
	 * ignoring case, skipping columns whose name is null.
	 */
	final boolean existColumn(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
		tableName = getOriginalsnapTableNameIfShardingTable(tableName);
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
		if (columnName == null || columns.isEmpty()) {
			return false;
		}
		return !columns.stream()
				.filter(column -> column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(columnName))
				.collect(Collectors.toList()).isEmpty();
	}

	/**
	 * Lists larger than the split size run as consecutive chunks and their results are
	 * concatenated in order, e.g. 12000 rows with size 5000 run 5000, 5000 and 2000 and return
	 * 12000 counts. If a chunk throws, the earlier chunks have already executed.
	 */
	protected int[] splitExecuteBatch(List<Object[]> paramsList, SplitExecuteBatch execute) throws SQLException {
		if (batchExecuteSplitSize > 0 && paramsList.size() > batchExecuteSplitSize) {
			List<List<Object[]>> shardList = com.google.common.collect.Lists.partition(paramsList,
					batchExecuteSplitSize);
			List<int[]> shardExecuteResult = new ArrayList<>(shardList.size());
			int totalCount = 0;
			for (List<Object[]> param : shardList) {
				int[] r = execute.apply(param);
				totalCount += r.length;
				shardExecuteResult.add(r);
			}
			int[] result = new int[totalCount];
			int pos = 0;
			for (int[] shardResult : shardExecuteResult) {
				System.arraycopy(shardResult, 0, result, pos, shardResult.length);
				pos += shardResult.length;
			}
			return result;
		}
		return execute.apply(paramsList);
	}

	/**
	 * Executes one chunk of parameter rows and returns its per-row update counts.
	 */
	@FunctionalInterface
	protected interface SplitExecuteBatch {
		int[] apply(List<Object[]> paramsList) throws SQLException;
	}

	// 缓存各数据库类型的JDBC数据类型映射关系
	private static final Map<DBType, Map<String, Integer>> allDataTypeMap = new ConcurrentHashMap<>(1);

	/**
	 * Maps upper-cased driver type names to java.sql.Types codes and caches the map per database
	 * type; for DM with the switch off a new empty map is returned each time and nothing is
	 * cached.
	 */
	private Map<String, Integer> getJDBCDataTypes(DBRoute dbRoute) {
		DBType dbType = DB.getDBType(dbRoute);
		if (!getDMJDBCDataTypes && dbType == DBType.DM) {
			return new HashMap<>(0);
		}
		Map<String, Integer> dataTypeMap = allDataTypeMap.get(dbType);
		if (dataTypeMap != null) {
			return dataTypeMap;
		}
		log.info("========2. in  getJDBCDataTypes");
		dataTypeMap = new HashMap<>(16);
		try (Connection connection = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false);
				ResultSet typeInfo = connection.getMetaData().getTypeInfo();) {
			log.info("========3. in  getJDBCDataTypes");
			while (typeInfo.next()) {
				// Later rows with the same upper-cased name overwrite earlier ones.
				String typeName = typeInfo.getString("TYPE_NAME").toUpperCase(Locale.ENGLISH);
				int dataType = typeInfo.getInt("DATA_TYPE");
				dataTypeMap.put(typeName, dataType);
			}
			log.info("========4. in  getJDBCDataTypes");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		log.info("========5. in  getJDBCDataTypes");
		// putIfAbsent lets the first stored map win when threads race; a losing caller still
		// returns its own equal map.
		allDataTypeMap.putIfAbsent(dbType, dataTypeMap);
		return dataTypeMap;
	}
}

/*
 * Wraps a JDBC Statement so that KSQL text passed to addBatch, execute, executeUpdate or
 * executeQuery is first translated by TransUtil when the connection's trace info asks for it.
 * Except in executeQuery, the text is then decorated by VTUtil. It runs on the wrapped statement,
 * or, when VTUtil.needNewTransaction says so, on a lazily created statement from the connection's
 * native data source, which is committed at once. Calls are bracketed by beginLog and endLog,
 * which build a LogItem only while ConnectionLogger is valid. Connection test queries are
 * throttled per connection through a static map, and batch entries wait in two parallel lists
 * until executeBatch runs them one by one.
 */
package kd.bos.ksql.shell;

import cn.com.vastbase.util.PSQLException;
import cn.com.vastbase.util.PSQLState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.InspectSqlManageAdpter;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.shell.trace.ConnectionInfo;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.shell.trace.LogItem;
import kd.bos.ksql.shell.trace.StatementInfo;
import kd.bos.util.DisCardUtil;

import org.apache.log4j.Logger;

public class KDStatement implements Statement {
	
	private static final Logger logger = Logger.getLogger(KDStatement.class);
	/**
	 * Copied from the connection at construction; only together with dbType 5 does it make getSql
	 * ask the translator to save real column names into the context.
	 */
	private final boolean pgUseRealColumnName;
	
	// 60*10*1000, 10分钟
	private final static long QUERY_INTERVAL_TIME = 600000L;
	// 记录每个连接最近一次真实执行测试语句的时间
	private static final Map<Integer, Long> conn2TestRecordMap = new ConcurrentHashMap<Integer, Long>();
	
	/**
	 * Process-wide registry shared by every statement instance; being a set, registering the same
	 * listener twice keeps one entry, as decided by its equals.
	 */
	static private final Set<IInterruptListener> listenerSet = new HashSet<>();
	
	static public void addInterruptListener(IInterruptListener listener) {
		listenerSet.add(listener);
	}
	
	static public void removeInterruptListener(IInterruptListener listener) {
		listenerSet.remove(listener);
	}
	
	/**
	 * Hook called first by addBatch, executeBatch, executeQuery and every execute and
	 * executeUpdate overload. It is empty here, so a subclass can override it and throw
	 * SQLException to stop a call before any translation or logging starts.
	 */
	protected void checkInterrupt() throws SQLException {
	}
	
	/**
	 * Applies the global fetch size and query timeout only when they are positive, so zero or
	 * negative settings leave the driver's defaults; the fetch size goes straight to the wrapped
	 * statement and skips the 1000 to 20000 clamp of setFetchSize. conn_id is the hash of the
	 * connection reached through the metadata, and if any of these calls throws, the error is only
	 * logged and conn_id stays -1.
	 */
	public KDStatement(Statement stmt, KDConnection cn) {
		this.stmt = stmt;
		this.kdConnection = cn;
		this.dbType = cn.getDbType();
		int fetchSize = KSQLSettingFactory.getInstance().getFetchSize();
		int sqlExecute_TimeOut = KSQLSettingFactory.getInstance().getSQLExecute_TimeOut();
		int conn_id = -1;
		try {
			if (fetchSize > 0) {
				stmt.setFetchSize(fetchSize);
			}
			if (sqlExecute_TimeOut > 0) {
				stmt.setQueryTimeout(sqlExecute_TimeOut);
			}
			conn_id = cn.getMetaData().getConnection().hashCode();
        } catch (SQLException e) {
        	logger.warn(e);
        }
        this.conn_id = conn_id;
        this.pgUseRealColumnName = cn.isPgUseRealColumnName();
	}
	
	/**
	 * Translates only when traceInfo exists and has translate set; otherwise, including when
	 * traceInfo is null, the text passes through unchanged. A SqlTranslateException comes back as
	 * an SQLException carrying its message, so callers only have to handle SQLException.
	 */
	protected String getSql(String ksql, FormaterContext formaterContext) throws SQLException {
		try {
			String sql;
			if (kdConnection.traceInfo != null && kdConnection.traceInfo.translate) {
				FormatOptions options = new FormatOptions();
				// Real column names saved here are read back under realColumnNames by the execute,
				// executeUpdate and executeQuery methods.
				options.setSaveColumnName2Context(pgUseRealColumnName && dbType == 5);
				sql = TransUtil.translate(ksql, dbType, options, formaterContext, false);
			} else {
				sql = ksql;
			}
			return sql;
		} catch (SqlTranslateException ex) {
			throw new SQLException("translate sql exception, message is \n" + ex.getMessage());
		}
	}
	
	/**
	 * The driver statement that receives all default work and the delegated getters and setters;
	 * close closes it.
	 */
	protected final Statement stmt;
	protected final KDConnection kdConnection;
	protected final int dbType;
	/**
	 * Returns null whenever ConnectionLogger is not valid, so every caller must tolerate a null
	 * item. transtimespan is the translation time: startTime 1000 and transTime 1040 give 40,
	 * while executeBatch passes -1 and leaves it unset. Callers pass the dialect SQL's character
	 * length as bytes.
	 */
	private LogItem beginLog(
			String method, long startTime, long transTime, 
			String ksql, String sql, long bytes) {
		LogItem logItem = null;
		if (ConnectionLogger.isValid()) {
			logItem = new LogItem();
			logItem.url = kdConnection.traceInfo.url;
			logItem.username = kdConnection.traceInfo.userName;
			logItem.password = kdConnection.traceInfo.pwd;
			logItem.method = method;
			logItem.executeTime = new Timestamp(startTime);
			logItem.dbType = this.dbType;
            if (transTime > 0) {
                logItem.transtimespan = transTime - startTime;
            }
			logItem.ksql = ksql;
			logItem.dialect_sql = sql;
			logItem.conn_id = conn_id;
			logItem.bytes = bytes;
		}
		return logItem;
	}
	
	/**
	 * A non-null inspect filter sees the item before the null check, so it also receives null when
	 * logging is off. With an item and valid logging, the elapsed time is stamped and the item
	 * written, then a non-zero updateCount is copied on; a zero count leaves whatever the caller
	 * already set. The last argument becomes the connection trace's latest statement text.
	 */
	private void endLog(
			LogItem logItem, long startTime, 
			String ksql, int updateCount, 
			String activateConnectionTrace) throws SQLException {
		if (InspectSqlManageAdpter.isEnable()) {
			InspectSqlManageAdpter.filter(logItem);
		}
		
		if (logItem == null) {
			return;
		}
		
		if (ConnectionLogger.isValid()) {
			logItem.timespan = System.currentTimeMillis() - startTime;
			kdConnection.logger.write(logItem);
		
			if (updateCount != 0) {
			    logItem.updateCount = updateCount;
			}
			
			if (activateConnectionTrace != null) {
				activateConnectionTrace(activateConnectionTrace);
			}
		}
	}
	
	/**
	 * The message goes onto the log item whenever logging is on, but log4j gets an error only if
	 * KSQLLogOption enables it and the SQL is non-null and not a connection test query, so failed
	 * test pings never reach the error log.
	 */
	private void logSQLException(LogItem logItem, SQLException ex, String sql, String ksql) {
		if (ConnectionLogger.isValid() && logItem != null) {
			logItem.errorMessage = ex.getMessage();
		}
		
		if (!KSQLLogOption.getOption().isLogStatementExecuteError()) {
			return;
		}

		if (sql == null || isTestQuery(sql)) {
			return;
		}

		logger.error("execute sql error: " + ex.getMessage()
                + "\r\nsql:" + sql + "\r\nksql:" + ksql);
	}

	
    /**
     * Created on first need by getStmtByNativeDataSource and reset to null by close, which also
     * releases the connection-side reference counted at creation.
     */
    private Statement stmtByNativeDataSource;
    
    /**
     * Opens one statement on the native-data-source connection and reuses it afterwards;
     * incNativeStatementRef runs only when it is created, so each KDStatement holds at most one
     * reference at a time.
     */
    private Statement getStmtByNativeDataSource() throws SQLException {
        if (stmtByNativeDataSource == null) {
            stmtByNativeDataSource = kdConnection.getConnectionByNativeDataSource().createStatement();
            kdConnection.incNativeStatementRef();
        }
        
        return stmtByNativeDataSource;
    }
	
	/**
	 * Translates and decorates at once, so executeBatch later runs dialect SQL without translating
	 * again. Each SQL in batchSqls must sit at the same index as its context in
	 * batchSqlFormatContext, because executeBatch looks the context up by that index.
	 */
	@Override
	public void addBatch(String ksql) throws SQLException {
	    checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formarterContext = getFormaterContext();
		String sql = getSql(ksql, formarterContext);
		
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.addBatch", startTime, transTime, ksql, sql, sql.length());
		
		try {
		    // For dbType 1, 9 and 6 a decorated text with several CRLF-separated lines becomes
		    // several batch entries, each losing its last character: "A;\r\nB;" yields "A" and
		    // "B", both sharing the same context object.
		    String[] sqls = sql.split("\r\n");
            if (sqls.length > 1 && (dbType == 1
                    || dbType == 9
                    || dbType == 6)) {
                for (int i = 0; i < sqls.length; i++) {
                    String s = sqls[i].substring(0, sqls[i].length() - 1);
                    batchSqls.add(s);
                    batchSqlFormatContext.add(formarterContext);
                }
            } else {
                batchSqls.add(sql);
                batchSqlFormatContext.add(formarterContext);
            }
		} finally {
		    // Done in finally so a failure while queuing is still timed; the count is 0 because
		    // nothing has run yet.
		    this.endLog(logItem, startTime, ksql, 0, null);
		}

        // Reached only after translation and queuing succeeded, and receives the original KSQL
        // rather than the dialect text.
        DtsSqlHandle.parse(ksql);
	}
	
	/**
	 * Builds a fresh context on each call so entries do not share properties. routeKey is copied
	 * when trace info exists, and for dbType 17, 19, 6 and 18 the wrapped driver statement is
	 * exposed under "stmt" for translation to use.
	 */
	protected FormaterContext getFormaterContext() {
		FormaterContext formarterContext = new FormaterContext();
		if (kdConnection.traceInfo != null) {
			formarterContext.setProperty("routeKey", kdConnection.traceInfo.getRouteKey());
		}
		
		if (dbType == 17 
				|| dbType == 19 
				|| dbType == 6 
				|| dbType == 18) {
			formarterContext.setProperty("stmt", this.stmt);
		}
		
		return formarterContext;
	}
	
	/**
	 * Parallel lists filled by addBatch and emptied together by clearBatch and by executeBatch's
	 * finally block, which keeps their indexes paired.
	 */
	private ArrayList<String> batchSqls = new ArrayList<>();
	private ArrayList<FormaterContext> batchSqlFormatContext = new ArrayList<>();

	@Override
	public void cancel() throws SQLException {
		stmt.cancel();
	}

	@Override
	public void clearBatch() throws SQLException {
		stmt.clearBatch();
		batchSqls.clear();
		batchSqlFormatContext.clear();
	}

	@Override
	public void clearWarnings() throws SQLException {
		stmt.clearWarnings();
	}

	/**
	 * The wrapped statement is closed first; if that throws, none of the later cleanup runs.
	 * Failures while releasing the native statement are only logged, and the native connection is
	 * still closed afterwards. When logging is on, the monitor entry is looked up by this
	 * statement's KDConnection, the same key activateConnectionTrace uses.
	 */
	@Override
	public void close() throws SQLException {
		stmt.close();
		if (this.stmtByNativeDataSource != null) {
            try {
                this.kdConnection.decNativeStatementRef();
                this.stmtByNativeDataSource.close();
            } catch (Exception t) {
                logger.warn(t.getMessage(), t);
            }
            this.stmtByNativeDataSource = null;
            this.kdConnection.closeConnectionByNativeDataSource();
		}
		
		// 关闭时将激活绑定连接语句的结束时间标志
        if (ConnectionLogger.isValid()) {
            Map activateConnInfoMap = KSqlMonitor.getActivateConnectionMap();
            if (activateConnInfoMap != null) {
                ConnectionInfo connInfo = (ConnectionInfo) activateConnInfoMap.get(this.getConnection());
                if (connInfo != null) {
                    if (connInfo.lastStmtInfo != null) {
                        connInfo.lastStmtInfo.closedTime = System.currentTimeMillis();
                    }
                }
            }
        }
	}
	
	/**
	 * Passes this statement's connection and dbType to VTUtil.appendCommit; being protected, a
	 * subclass can call or override it.
	 */
	protected void appendCommit(String sql) throws SQLException {
		 VTUtil.appendCommit(this.kdConnection, this.dbType, sql);
	}
		
	@Override
	public boolean execute(String ksql) throws SQLException {
	    checkInterrupt();
		long startTime = System.currentTimeMillis();
		
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		if (sql.startsWith("/*ignore*/")) {
		    return true;
		}
		this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		
		// For dbType 1, 9, 6, 17 and 19 three CRLF-separated shapes are recognised: a create WITH
		// NO DATA followed by an insert, a create, call and drop procedure triple, and a
		// KSQL_TEMP_TABLE_ script with an UPDATE at the middle index and a drop as the last line.
		if (dbType == 1
		        || dbType == 9
		        || dbType == 6
		        || dbType == 17
		        || dbType == 19) {
            String[] sqls = sql.split("\r\n");
		    int multiSqlType = -1; // 0:建表后插入 1:存储过程 2:临时表更新
		    if (sqls.length == 2
                    && sqls[0].startsWith("CREATE TABLE ")
                    && sqls[0].endsWith("WITH NO DATA;")
                    && sqls[1].startsWith("INSERT INTO ")) {
		        multiSqlType = 0;
		    } else if (sqls.length == 3
		            && sqls[0].startsWith("CREATE PROCEDURE ")
		            && sqls[1].startsWith("CALL ")
                    && sqls[2].startsWith("DROP PROCEDURE ")) {
		        multiSqlType = 1;
		    } else if (sqls.length >= 3
		            && sqls[0].startsWith("CREATE TABLE KSQL_TEMP_TABLE_")
                    && sqls[sqls.length / 2].startsWith("UPDATE ")
                    && sqls[sqls.length - 1].startsWith("DROP TABLE IF EXISTS KSQL_TEMP_TABLE_")) {
		        multiSqlType = 2;
		    }
		    
            if (multiSqlType != -1) {
                Statement stmt2 = kdConnection.createStatement();
                List<String> dropSql = new ArrayList<String>();
                if (multiSqlType == 0) {
                    for (int i = 0; i < sqls.length; i++) {
                        stmt2.addBatch("/*dialect*/" + sqls[i].substring(0, sqls[i].length() - 1));
                    }
                } else if (multiSqlType == 1) {
                    // The CALL is batched right after the CREATE, while the DROP PROCEDURE is kept
                    // in dropSql so it runs in finally whether or not the batch succeeded.
                    for (int i = 0; i < sqls.length - 1; i++) {
                        stmt2.addBatch("/*dialect*/" + sqls[i].substring(0, sqls[i].length() - 1));
                    }
                    dropSql.add("/*dialect*/" + sqls[2].substring(0, sqls[2].length() - 1));
                } else if (multiSqlType == 2) {
                    for (int i = 0; i < sqls.length / 2 + 1; i++) {
                        stmt2.addBatch("/*dialect*/" + sqls[i].substring(0, sqls[i].length() - 1));
                    }
                    for (int i = sqls.length / 2 + 1; i < sqls.length; i++) {
                        dropSql.add("/*dialect*/" + sqls[i].substring(0, sqls[i].length() - 1));
                    }
                }
                
                int[] rtnVal = null;
                try {
                    rtnVal = stmt2.executeBatch();
                    // Returns straight away, so the test-query throttle and DtsSqlHandle.parse
                    // below never run for these scripts.
                    return true;
                } catch(SQLException ex) {
                    if (ConnectionLogger.isValid() && logItem != null) {
                        logItem.errorMessage = ex.getMessage();
                    }
                    throw ex;
                } finally {
                    // The batch counts are summed onto logItem.updateCount, for example {0, 3}
                    // gives 3, while endLog receives 0 and so keeps that sum.
                    int updateCount = 0;
                    if (logItem != null) {
                        if (rtnVal != null) {
                            logItem.updateCount = 0;
                            for (int i = 0; i < rtnVal.length; i++) {
                                logItem.updateCount += rtnVal[i];
                            }
                        }

                        this.endLog(logItem, startTime, ksql, updateCount, "execute batch.");
                    }
                    // Each drop runs on its own fresh statement, and every failure, including one
                    // in close, is discarded, so cleanup never hides the batch outcome; drops run
                    // after endLog and are not part of the logged time.
                    if (dropSql.size() != 0) {
                        for (int i = 0, len = dropSql.size(); i < len; i++) {
                            Statement stmt3 = null;
                            try {
                                stmt3 = kdConnection.createStatement();
                                stmt3.execute(dropSql.get(i));
                            } catch (Exception ex) {
                                DisCardUtil.discard();
                            } finally {
                                try {
                                    if (stmt3 != null) {
                                        stmt3.close();
                                    }
                                } catch (Exception ex) {
                                    DisCardUtil.discard();
                                }
                            }
                        }
                        
                    }
                    
                    // Closed last, after the drops, with any error discarded.
                    try {
                        stmt2.close();
                    } catch (Exception ex) {
                        DisCardUtil.discard();
                    }
                }
            }
		}
		
		// 连接测试语句，同一连接在间隔时间内只真实执行一次
		boolean isTestConnection = false;
		// 是否真实的执行了连接测试语句
		boolean isRealTest = false;
		// Example: the first test on a connection at minute 0 runs and records the time; another
		// at minute 5 answers true without running; one at minute 11 runs and records the new
		// time.
		if (this.isTestQuery(sql)) {
			isTestConnection = true;
			Integer connId = this.conn_id;
			Long testTime = conn2TestRecordMap.get(connId);
			if (testTime == null) {
				isRealTest = true;
				conn2TestRecordMap.put(connId, System.currentTimeMillis());
			} else {
				long internal = System.currentTimeMillis() - testTime.longValue();
				if (internal < QUERY_INTERVAL_TIME) {
					isRealTest = false;
				} else {
					isRealTest = true;
					conn2TestRecordMap.put(connId, System.currentTimeMillis());
				}
			}
		}
		
		boolean rtnVal;
		
		// A throttled test reports true without touching the driver and never calls endLog.
		if (isTestConnection && !isRealTest) {
			rtnVal = true;
		} else {
			try {
	            // The SQL then runs on the native-data-source statement and that other connection
	            // commits at once, so the work is committed apart from this connection's
	            // transaction.
	            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
	                rtnVal = this.getStmtByNativeDataSource().execute(sql);
	                kdConnection.getConnectionByNativeDataSource().commit();
	            } else {
	                rtnVal = stmt.execute(sql);
	            }
			} catch (SQLException ex) {
	            this.logSQLException(logItem, ex, sql, ksql);
			    throw ex;
			} finally {
			    if (logItem != null) {
			        // The count always comes from the wrapped statement, even when the native
			        // statement ran the SQL; the dialect SQL becomes the connection trace's latest
			        // statement.
			        this.endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			    }
			}
		}
		
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}
	
	/**
	 * An exact, case-sensitive match on the translated SQL against three fixed texts, so any extra
	 * space or lowercase letter makes a test query run every time.
	 */
	protected boolean isTestQuery(String sql) {
		if ("SELECT 1 FROM DUAL".equals(sql)
				|| "SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql)
				|| "SELECT 1".equals(sql)) {
			return true;
		}
		
		return false;
	}

	@Override
	public int[] executeBatch() throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeBatch", startTime, -1, null, null, 0);
		
		int[] rtnVal = null;
		try {
			rtnVal = new int[batchSqls.size()];
			for (int i = 0; i < batchSqls.size(); ++i) {
				String sql = batchSqls.get(i);
                if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                    rtnVal[i] = this.getStmtByNativeDataSource().executeUpdate(sql);
                    kdConnection.getConnectionByNativeDataSource().commit();
                } else if (sql.startsWith("/*ignore*/")) {
                    rtnVal[i] = 1;
                } else {
                    try {
                        rtnVal[i] = stmt.executeUpdate(sql);
                    } catch (PSQLException e) {
                        if (this.dbType != 16
                                || !PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
                                || !(this.batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt)) {
                            throw e;
                        }
                    } catch (org.gbase.util.PSQLException e) {
                        if (this.dbType != 18
                                || !org.gbase.util.PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
                                || !(this.batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt)) {
                            throw e;
                        }
                    } catch (com.huawei.opengauss.jdbc.util.PSQLException e) {
                        if (this.dbType != 14
                                || !com.huawei.opengauss.jdbc.util.PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
                                || !(this.batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt)) {
                            throw e;
                        }
                    }
                }
			}
		} catch (SQLException ex) {
		    if (ConnectionLogger.isValid() && logItem != null) {
		        logItem.errorMessage = ex.getMessage();
		    }
			throw ex;
		} finally {
		    // Both buffers are cleared even after a failure, so entries not yet run are dropped
		    // and must be queued again. The logged count is the sum, for example {1, 2, 0} gives
		    // 3.
		    batchSqls.clear();
		    batchSqlFormatContext.clear();
		    int updateCount = 0;
		    if (logItem != null) {
		        if (rtnVal != null) {
                    for (int i = 0; i < rtnVal.length; i++) {
                        updateCount += rtnVal[i];
                    }
		        }
		        this.endLog(logItem, startTime, null, updateCount, "execute batch.");
		    }
		}
		
		return rtnVal;
	}

	@Override
	public ResultSet executeQuery(String ksql) throws SQLException {
        checkInterrupt();
		if (ksql == null) {
			throw new IllegalArgumentException("sql is null");
		}
		
		if (ksql.startsWith("/*ksql_internal*/")) {
			return InternalDataProcessor.executeQuery(this.kdConnection, ksql);
		}
		
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeQuery", startTime, transTime, ksql, sql, sql.length());
		
		// 连接测试语句
		boolean isTestConnection = false;
		boolean isRealTest = false;
		// The same throttle as in execute with the same static map, so a test run through execute
		// also throttles executeQuery for that conn_id.
		if ("SELECT 1 FROM DUAL".equals(sql)
				|| "SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql)
				|| "SELECT 1".equals(sql)) {
			isTestConnection = true;
			Integer connId = this.conn_id;
			Long testTime = conn2TestRecordMap.get(connId);
			if (testTime == null) {
				isRealTest = true;
				conn2TestRecordMap.put(connId, System.currentTimeMillis());
			} else {
				long internal = System.currentTimeMillis() - testTime.longValue();
				if (internal < QUERY_INTERVAL_TIME) {
					isRealTest = false;
				} else {
					isRealTest = true;
					conn2TestRecordMap.put(connId, System.currentTimeMillis());
				}
			}
		}
		
		KDResultSet rtnVal;
		// 间隔时间内的连接测试返回空结果集，不真实执行
		if (isTestConnection && !isRealTest) {
			// A throttled test returns a one-column VARCHAR result built in memory, so the caller
			// still gets a ResultSet to read and close.
			String[] strVec = {""};
			int[] intVec = {Types.VARCHAR};
			InternalDataResultSet internal = new InternalDataResultSet(strVec, intVec);
			rtnVal = new KDResultSet(internal, this);
		} else {
			try {
				ResultSet rs = stmt.executeQuery(sql);
				if (rs != null) {
					rtnVal = new KDResultSet(rs, this);
				} else {
					// A null result from the driver is passed on as null, and the real column
					// names are then skipped.
					rtnVal = null;
				}
			} catch (SQLException ex) {
	            this.logSQLException(logItem, ex, sql, ksql);
			    throw ex;
			} finally {
                // Called without a null check; endLog passes the item to the inspect filter and
                // returns if it is null.
                this.endLog(logItem, startTime, ksql, 0, sql);
			}
		}
        List<String> columnRealNames = (List<String>) formaterContext.getContextProperty("realColumnNames");
        if (rtnVal != null && columnRealNames != null) {
            rtnVal.setRealColumns(columnRealNames);
        }
		return rtnVal;
	}
	
	/**
	 * Replaces the monitor's last-statement record for this connection, looked up by the
	 * KDConnection from getConnection; close later stamps its closedTime.
	 */
	protected void activateConnectionTrace(String sql) throws SQLException {
		Map activateConnInfoMap = KSqlMonitor.getActivateConnectionMap();
        if (activateConnInfoMap != null) {
            ConnectionInfo connInfo = (ConnectionInfo) activateConnInfoMap.get(this.getConnection());
            if (connInfo != null) {
                connInfo.lastStmtInfo = new StatementInfo(sql);
            }
        }
	}

	@Override
	public int executeUpdate(String ksql) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		if (sql.startsWith("/*ignore*/")) {
		    return 1;
		}
		this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		
		int rtnVal = 0;
		try {
		    if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
		        rtnVal = this.getStmtByNativeDataSource().executeUpdate(sql);
		        kdConnection.getConnectionByNativeDataSource().commit();
		    } else {
		        rtnVal = this.stmt.executeUpdate(sql);
		    }
		} catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
		    throw ex;
		} finally {
		    if (logItem != null) {
		        this.endLog(logItem, startTime, ksql, rtnVal, sql);
		    }
		}
		
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return kdConnection;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return stmt.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return stmt.getFetchSize();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return stmt.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return stmt.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return stmt.getMoreResults();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return stmt.getQueryTimeout();
	}

	/**
	 * Wraps the driver's current result and applies the real column names saved by the last
	 * execute or executeUpdate; a null result stays null.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		ResultSet rs = stmt.getResultSet();
		if (rs == null) {
			return null;
		}
		KDResultSet ret = new KDResultSet(rs, this);
		ret.setRealColumns(this.realColumns);
		return ret;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return stmt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return stmt.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return stmt.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return stmt.getWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		stmt.setCursorName(name);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		stmt.setEscapeProcessing(enable);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		stmt.setFetchDirection(direction);
	}

	/**
	 * Clamps the request into 1000 to 20000 with a warning: 50 becomes 1000 and 50000 becomes
	 * 20000.
	 */
	@Override
	public void setFetchSize(int size) throws SQLException {
		if (size < 1000) {
			size = 1000;
			logger.warn("setFetchSize param too small,will be set 1000.");
		}
		if (size > 20000) {
			size = 20000;
			logger.warn("setFetchSize param too big,will be set 20000");
		}
		stmt.setFetchSize(size);
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		stmt.setMaxFieldSize(max);
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		stmt.setMaxRows(max);
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		stmt.setQueryTimeout(seconds);
	}

	@Override
	public boolean execute(String ksql, int autoGeneratedKeys) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		if (sql.startsWith("/*ignore*/")) {
		    return true;
		}
		this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		
		boolean rtnVal;
		try {
		    if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
		        rtnVal = this.getStmtByNativeDataSource().execute(sql, autoGeneratedKeys);
		        kdConnection.getConnectionByNativeDataSource().commit();
		    } else {
		        rtnVal = this.stmt.execute(sql, autoGeneratedKeys);
		    }
		} catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
		    throw ex;
		} finally {
		    if (logItem != null) {
		        this.endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
		    }
		}
		
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	@Override
	public boolean execute(String ksql, int[] columnIndexes) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		if (sql.startsWith("/*ignore*/")) {
		    return true;
		}
		this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));
        sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		
        boolean rtnVal;
        try {
            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                rtnVal = this.getStmtByNativeDataSource().execute(sql, columnIndexes);
                kdConnection.getConnectionByNativeDataSource().commit();
            } else {
                rtnVal = this.stmt.execute(sql, columnIndexes);
            }
        } catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
            throw ex;
        } finally {
            if (logItem != null) {
                this.endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
            }
        }
        
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	@Override
	public boolean execute(String ksql, String[] columnNames) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
        if (sql.startsWith("/*ignore*/")) {
            return true;
        }
        this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));

        sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		
        boolean rtnVal;
        try {
            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                rtnVal = this.getStmtByNativeDataSource().execute(sql, columnNames);
                kdConnection.getConnectionByNativeDataSource().commit();
            } else {
                rtnVal = this.stmt.execute(sql, columnNames);
            }
        } catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
            throw ex;
        } finally {
            if (logItem != null) {
                this.endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
            }
        }
        
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	/**
	 * Unlike executeUpdate(String), endLog is called here even when no log item was built.
	 */
	@Override
	public int executeUpdate(String ksql, int autoGeneratedKeys) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		if (sql.startsWith("/*ignore*/")) {
		    return 1;
		}
		this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));

		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		
        int rtnVal = 0;
        try {
            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                rtnVal = this.getStmtByNativeDataSource().executeUpdate(sql, autoGeneratedKeys);
                kdConnection.getConnectionByNativeDataSource().commit();
            } else {
                rtnVal = this.stmt.executeUpdate(sql, autoGeneratedKeys);
            }
        } catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
            throw ex;
        } finally {
            this.endLog(logItem, startTime, ksql, rtnVal, sql);
        }
        
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	@Override
	public int executeUpdate(String ksql, int[] columnIndexes) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
        if (sql.startsWith("/*ignore*/")) {
            return 1;
        }
        this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));

        sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		
        int rtnVal = 0;
        try {
            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                rtnVal = this.getStmtByNativeDataSource().executeUpdate(sql, columnIndexes);
                kdConnection.getConnectionByNativeDataSource().commit();
            } else {
                rtnVal = this.stmt.executeUpdate(sql, columnIndexes);
            }
        } catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
            throw ex;
        } finally {
            this.endLog(logItem, startTime, ksql, rtnVal, sql);
        }
        
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	/**
	 * Also copies the row count onto the log item on success, before endLog sees it.
	 */
	@Override
	public int executeUpdate(String ksql, String[] columnNames) throws SQLException {
        checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
        String sql = getSql(ksql, formaterContext);
        if (sql.startsWith("/*ignore*/")) {
            return 1;
        }
        this.setRealColumnNames((List<String>) formaterContext.getContextProperty("realColumnNames"));

        sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = this.beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		
        int rtnVal = 0;
        try {
            if (VTUtil.needNewTransaction(kdConnection, this.dbType, sql)) {
                rtnVal = this.getStmtByNativeDataSource().executeUpdate(sql, columnNames);
                kdConnection.getConnectionByNativeDataSource().commit();
            } else {
                rtnVal = this.stmt.executeUpdate(sql, columnNames);
            }
            if (ConnectionLogger.isValid() && logItem != null) {
                logItem.updateCount = rtnVal;
            }
        } catch (SQLException ex) {
            this.logSQLException(logItem, ex, sql, ksql);
            throw ex;
        } finally {
            this.endLog(logItem, startTime, ksql, rtnVal, sql);
        }
        
        DtsSqlHandle.parse(ksql);
		return rtnVal;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return stmt.getGeneratedKeys();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return stmt.getMoreResults(current);
	}
	
	public int getResultSetHoldability() throws SQLException {
		return stmt.getResultSetHoldability();
	}
	
	/**
	 * Returns this when it matches the interface, otherwise defers to the driver statement; the
	 * exception is reached only when stmt is null.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { 
		if(iface.isInstance(this)) {
			return (T)this;
		}
		
		if(stmt!=null) {
			return stmt.unwrap(iface);
		}
		
		throw new SQLException("Wrapped statement is not an instance of " + iface);
	}
	
	public boolean isWrapperFor(Class<?> iface) throws SQLException	{
		if(iface.isInstance(this))	{
			return true;
		}
		
		return stmt.isWrapperFor(iface);
	}

	public boolean isClosed() throws SQLException {
		return stmt.isClosed();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		stmt.setPoolable(poolable);
	}
	
	public boolean isPoolable() throws SQLException	{
		return stmt.isPoolable();
	}
	
	/**
	 * Hash of the inner connection, or -1; it labels log items and keys the test-query throttle
	 * map.
	 */
	private final int conn_id;
	
	/**
	 * Set from the translation context by execute and executeUpdate, possibly to null, and read by
	 * getResultSet.
	 */
	protected List<String> realColumns;

	/**
	 * Does nothing, and isCloseOnCompletion below always reports false to match.
	 */
	public void closeOnCompletion() throws SQLException {
		
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}
	
    public void setRealColumnNames(List<String> realColumns) {
        this.realColumns = realColumns;
    }
}

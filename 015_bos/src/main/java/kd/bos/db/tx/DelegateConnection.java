package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.datasource.DBConfig;
import kd.bos.xdb.ext.KSQLTransfer;

/**
 * A connection that DB hands out (and xdb works on), taking KSQL. Inside a transaction it belongs to the transaction: close()
 * only gives it back, and TXHandle commits, rolls back and closes the physical connection at the
 * end. Outside one close() closes the physical connection.
 */
public class DelegateConnection implements Connection {

	private static final AtomicLong ids = new AtomicLong();

	private final long id = ids.incrementAndGet();
	private final Connection inner;
	private final String routeKey;
	private final DBConfig dbConfig;
	private final TXHandle tx;
	private final Propagation propagation;
	private final boolean forReadOnly;
	private String currentSchema;
	private String firstWrited;
	private boolean closed;

	DelegateConnection(Connection inner, String routeKey, DBConfig dbConfig, TXHandle tx, Propagation propagation,
			boolean forReadOnly) {
		this.inner = inner;
		this.routeKey = routeKey;
		this.dbConfig = dbConfig;
		this.tx = tx;
		this.propagation = propagation;
		this.forReadOnly = forReadOnly;
	}

	public long id() {
		return id;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public DBConfig getDBConfig() {
		return dbConfig;
	}

	public kd.bos.xdb.datasource.DBType getDBType() {
		return kd.bos.xdb.datasource.DBType.valueOf(dbConfig.getDBType().name().toLowerCase());
	}

	/**
	 * The URL without its query part, where user or password may stand.
	 */
	public String getSimpleURL() throws SQLException {
		String url = inner.getMetaData().getURL();
		int i = url == null ? -1 : url.indexOf('?');
		return i < 0 ? url : url.substring(0, i);
	}

	public boolean inTX() {
		return tx != null;
	}

	public Propagation getTXPropagation() {
		return propagation;
	}

	public boolean currentIsUseForReadOnly() {
		return forReadOnly;
	}

	public void setCurrentSchema(String schema) {
		this.currentSchema = schema;
	}

	public String getCurrentSchema() {
		return currentSchema;
	}

	public void addWrited(String sql) {
		if (firstWrited == null) {
			firstWrited = sql;
		}
	}

	public boolean hasWrited() {
		return firstWrited != null;
	}

	Connection getInner() {
		return inner;
	}

	/**
	 * Closes, rolling back first when asked: in a transaction the rollback is only marked.
	 */
	public void close(boolean shouldRollback) throws SQLException {
		if (shouldRollback) {
			if (tx != null) {
				tx.markRollback();
			} else if (!inner.isClosed() && !inner.getAutoCommit()) {
				inner.rollback();
			}
		}
		close();
	}

	@Override
	public void close() throws SQLException {
		if (tx != null) {
			return;
		}
		closeInner();
	}

	void closeInner() throws SQLException {
		if (!closed) {
			closed = true;
			inner.close();
		}
	}

	/**
	 * Prepared texts are KSQL and go through the KSQL translator for this database, except those
	 * marked dialect (the database's own SQL); statement texts the KSQL driver translates itself.
	 */
	private String dialect(String sql) throws SQLException {
		if (sql.trim().startsWith(KSQLTransfer.dialect)) {
			return sql;
		}
		try {
			return KSqlTransferImpl.instance.trans(sql, getDBType());
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private <T extends Statement> T wrap(Class<T> type, T stmt) {
		Object proxy = Proxy.newProxyInstance(DelegateConnection.class.getClassLoader(),
				new Class<?>[] { type, DelegateStatement.class }, (p, m, args) -> {
					switch (m.getName()) {
					case "getConnection":
						return this;
					case "getInnerStatement":
						return stmt;
					default:
						try {
							return m.invoke(stmt, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		return type.cast(proxy);
	}

	@Override
	public Statement createStatement() throws SQLException {
		return wrap(Statement.class, inner.createStatement());
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return wrap(PreparedStatement.class, inner.prepareStatement(dialect(sql)));
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return wrap(CallableStatement.class, inner.prepareCall(dialect(sql)));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return wrap(Statement.class, inner.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return wrap(PreparedStatement.class, inner.prepareStatement(dialect(sql), resultSetType, resultSetConcurrency));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return wrap(CallableStatement.class, inner.prepareCall(dialect(sql), resultSetType, resultSetConcurrency));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return wrap(Statement.class, inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return wrap(PreparedStatement.class,
				inner.prepareStatement(dialect(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return wrap(CallableStatement.class,
				inner.prepareCall(dialect(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return wrap(PreparedStatement.class, inner.prepareStatement(dialect(sql), autoGeneratedKeys));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return wrap(PreparedStatement.class, inner.prepareStatement(dialect(sql), columnIndexes));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return wrap(PreparedStatement.class, inner.prepareStatement(dialect(sql), columnNames));
	}

	/**
	 * In a transaction the auto-commit mode is the transaction's and stays off.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (tx == null) {
			inner.setAutoCommit(autoCommit);
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return inner.getAutoCommit();
	}

	/**
	 * In a transaction only TXHandle commits.
	 */
	@Override
	public void commit() throws SQLException {
		if (tx == null) {
			inner.commit();
		}
	}

	/**
	 * In a transaction a rollback marks the whole transaction rollback-only.
	 */
	@Override
	public void rollback() throws SQLException {
		if (tx == null) {
			inner.rollback();
		} else {
			tx.markRollback();
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed || inner.isClosed();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return inner.nativeSQL(sql);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		inner.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return inner.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		inner.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return inner.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		inner.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return inner.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return inner.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		inner.clearWarnings();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return inner.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		inner.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		inner.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return inner.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return inner.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return inner.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		inner.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		inner.releaseSavepoint(savepoint);
	}

	@Override
	public Clob createClob() throws SQLException {
		return inner.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return inner.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return inner.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return inner.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return inner.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		inner.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		inner.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return inner.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return inner.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return inner.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return inner.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		inner.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return inner.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		inner.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		inner.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return inner.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : inner.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || inner.isWrapperFor(iface);
	}

	@Override
	public String toString() {
		return "DelegateConnection#" + id + '@' + routeKey;
	}
}

/*
 * Wraps a physical JDBC connection that TX obtains. Prepared and callable texts pass through
 * dialect before the driver sees them, and every statement comes back as a proxy whose
 * getConnection is this wrapper. When tx is set, commit, setAutoCommit and close do nothing, and
 * rollback only marks the transaction, leaving the physical connection to closeInner. When tx is
 * null, all of them reach the physical connection. hasWrited records whether any write was noted;
 * TX uses it to refuse writes to two databases in one transaction.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.datasource.DBConfig;
import kd.bos.util.jdbcproxy.ConnectionProxy;
import kd.bos.xdb.ext.KSQLTransfer;

/**
 * A connection that DB hands out (and xdb works on), taking KSQL. Inside a transaction it belongs to the transaction: close()
 * only gives it back, and TXHandle commits, rolls back and closes the physical connection at the
 * end. Outside one close() closes the physical connection.
 */
public class DelegateConnection extends ConnectionProxy {

	/**
	 * A shared counter: ids start at 1, are unique within this JVM, and appear in toString.
	 */
	private static final AtomicLong ids = new AtomicLong();

	private final long id = ids.incrementAndGet();
	private final String routeKey;
	private final DBConfig dbConfig;
	private final TXHandle tx;
	private final Propagation propagation;
	/**
	 * Outside a transaction, TX sets this from the database config's read-only flag; inside one it
	 * is always false.
	 */
	private final boolean forReadOnly;
	private String currentSchema;
	/**
	 * Only the first written SQL is kept; later writes leave it unchanged.
	 */
	private String firstWrited;
	private boolean closed;

	DelegateConnection(Connection inner, String routeKey, DBConfig dbConfig, TXHandle tx, Propagation propagation,
			boolean forReadOnly) {
		super(inner);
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
		// The mapping is by constant name: a config type named X needs an xdb constant named x in
		// lower case, or valueOf throws IllegalArgumentException.
		return kd.bos.xdb.datasource.DBType.valueOf(dbConfig.getDBType().name().toLowerCase());
	}

	/**
	 * The URL without its query part, where user or password may stand.
	 */
	public String getSimpleURL() throws SQLException {
		String url = delegate.getMetaData().getURL();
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
		return delegate;
	}

	/**
	 * Closes, rolling back first when asked: in a transaction the rollback is only marked.
	 */
	public void close(boolean shouldRollback) throws SQLException {
		// Outside a transaction, a rollback is tried only on a connection that is still open and
		// not auto-committing, where there is work to undo.
		if (shouldRollback) {
			if (tx != null) {
				tx.markRollback();
			} else if (!delegate.isClosed() && !delegate.getAutoCommit()) {
				delegate.rollback();
			}
		}
		close();
	}

	@Override
	public void close() throws SQLException {
		// The physical connection stays open for the transaction's other users, so isClosed stays
		// false after close inside a transaction.
		if (tx != null) {
			return;
		}
		closeInner();
	}

	void closeInner() throws SQLException {
		// The flag makes a second call a no-op.
		if (!closed) {
			closed = true;
			delegate.close();
		}
	}

	/**
	 * Prepared texts are KSQL and go through the KSQL translator for this database, except those
	 * marked dialect (the database's own SQL); statement texts the KSQL driver translates itself.
	 */
	private String dialect(String sql) throws SQLException {
		// A text that starts with the dialect marker, after leading blanks, goes to the driver
		// unchanged.
		if (sql.trim().startsWith(KSQLTransfer.dialect)) {
			return sql;
		}
		try {
			return KSqlTransferImpl.instance.trans(sql, getDBType());
		} catch (RuntimeException e) {
			// Translator failures surface as SQLException, the type JDBC callers expect, with the
			// original cause kept.
			throw new SQLException(e.getMessage(), e);
		}
	}

	private <T extends Statement> T wrap(Class<T> type, T stmt) {
		Object proxy = Proxy.newProxyInstance(DelegateConnection.class.getClassLoader(),
				new Class<?>[] { type, DelegateStatement.class }, (p, m, args) -> {
					// getConnection answers this wrapper, so code holding only the statement still
					// reaches the transaction state; getInnerStatement answers the raw statement.
					switch (m.getName()) {
					case "getConnection":
						return this;
					case "getInnerStatement":
						return stmt;
					default:
						try {
							// Every other call, equals and toString included, runs on the raw
							// statement. The reflection wrapper is peeled off so callers see the
							// SQLException itself.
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
		return wrap(Statement.class, delegate.createStatement());
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return wrap(PreparedStatement.class, delegate.prepareStatement(dialect(sql)));
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return wrap(CallableStatement.class, delegate.prepareCall(dialect(sql)));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return wrap(Statement.class, delegate.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return wrap(PreparedStatement.class, delegate.prepareStatement(dialect(sql), resultSetType, resultSetConcurrency));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return wrap(CallableStatement.class, delegate.prepareCall(dialect(sql), resultSetType, resultSetConcurrency));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return wrap(Statement.class, delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return wrap(PreparedStatement.class,
				delegate.prepareStatement(dialect(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return wrap(CallableStatement.class,
				delegate.prepareCall(dialect(sql), resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return wrap(PreparedStatement.class, delegate.prepareStatement(dialect(sql), autoGeneratedKeys));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return wrap(PreparedStatement.class, delegate.prepareStatement(dialect(sql), columnIndexes));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return wrap(PreparedStatement.class, delegate.prepareStatement(dialect(sql), columnNames));
	}

	/**
	 * In a transaction the auto-commit mode is the transaction's and stays off.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (tx == null) {
			delegate.setAutoCommit(autoCommit);
		}
	}

	/**
	 * In a transaction only TXHandle commits.
	 */
	@Override
	public void commit() throws SQLException {
		// Called inside a transaction, this returns without error and commits nothing.
		if (tx == null) {
			delegate.commit();
		}
	}

	/**
	 * In a transaction a rollback marks the whole transaction rollback-only.
	 */
	@Override
	public void rollback() throws SQLException {
		if (tx == null) {
			delegate.rollback();
		} else {
			tx.markRollback();
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Either condition counts: the closed flag set by closeInner, or the driver reporting the
		// connection closed.
		return closed || delegate.isClosed();
	}

	@Override
	public String toString() {
		// Shows only the id and the route key, never the URL.
		return "DelegateConnection#" + id + '@' + routeKey;
	}
}

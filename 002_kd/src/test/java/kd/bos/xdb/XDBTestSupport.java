/*
 * Supplies what the xdb tests need from a host: a setting lookup, proxied PostgreSQL connections
 * that translate KSQL, a raw MariaDB connection, one-time XDBConfig setup, connection holders for
 * ExtContext, an XDBExternal that opens its own transactions, and an ID generator. setup must run
 * before tests use XDB, because it installs the ID generator, the JdbcExternal factory and the
 * request context. Every connection goes through connect or connectMySQL, so connectMySQL skips in
 * the same way when its URL is unset.
 */
package kd.bos.xdb;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.xdb.datasource.AbstractParallelConnectionHolder;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.util.Closeable;

/**
 * The host side of xdb for tests, as 015 gives it: a connection holder, the XDBExternal and the
 * ID generator over connections to the PostgreSQL named by KSQL_PG_URL, KSQL_PG_USER and
 * KSQL_PG_PASSWORD that take KSQL. Tests without that setting are skipped.
 */
public final class XDBTestSupport {

	/** The KSQL database type of PostgreSQL. */
	private static final int POSTGRESQL = 5;

	private XDBTestSupport() {
	}

	/**
	 * System properties win over environment variables; the result is null when neither is set.
	 */
	public static String setting(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	/**
	 * A connection to the test PostgreSQL as the host's DB layer gives it to xdb, auto-commit on:
	 * statement texts are KSQL and are translated, except those marked with KSQL.dialect.
	 */
	public static Connection connect() throws SQLException {
		String url = setting("KSQL_PG_URL");
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		Connection pg = DriverManager.getConnection(url, setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
		// The proxy implements only Connection, so methods specific to the driver's connection
		// class are not reachable through it.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, m, args) -> {
					// equals and hashCode use the proxy's identity, so a proxy compares equal only
					// to itself.
					if (m.getName().equals("equals")) {
						return proxy == args[0];
					}
					if (m.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					// Any prepare call whose first argument is SQL text has that text translated
					// before it reaches the driver.
					if (m.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
						args[0] = translate((String) args[0]);
					}
					// invoke unwraps the reflection wrapper so callers see the driver's own
					// exception.
					Object ret = invoke(pg, m, args);
					// Plain statements are wrapped as well, because their SQL arrives with each
					// execute call; prepared and callable statements were given translated text at
					// creation.
					if (ret instanceof Statement && !(ret instanceof PreparedStatement)) {
						Statement stmt = (Statement) ret;
						return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
								(sp, sm, sargs) -> {
									// Returns the connection proxy rather than the driver
									// connection, so code that walks back from a statement keeps
									// translation.
									if (sm.getName().equals("getConnection")) {
										return proxy;
									}
									// Any statement method whose first argument is a String gets
									// it translated, which covers execute, executeQuery,
									// executeUpdate and addBatch.
									if (sargs != null && sargs.length > 0 && sargs[0] instanceof String) {
										sargs[0] = translate((String) sargs[0]);
									}
									return invoke(stmt, sm, sargs);
								});
					}
					return ret;
				});
	}

	/**
	 * A connection to the test MariaDB named by KSQL_MYSQL_URL, KSQL_MYSQL_USER and
	 * KSQL_MYSQL_PASSWORD as the host's DB layer gives a MySQL one: statement texts run as given.
	 * Statements are prepared on the server: the MariaDB driver's own parser reads the "//" of
	 * "/*dialect*&#47;/*XDB:NO_SHARDING*&#47;" as a line comment and leaves the parameters after it
	 * unbound.
	 */
	public static Connection connectMySQL() throws SQLException {
		String url = setting("KSQL_MYSQL_URL");
		assumeTrue(url != null, "KSQL_MYSQL_URL is not set");
		Properties props = new Properties();
		props.setProperty("user", setting("KSQL_MYSQL_USER"));
		props.setProperty("password", setting("KSQL_MYSQL_PASSWORD"));
		props.setProperty("useServerPrepStmts", "true");
		return DriverManager.getConnection(url, props);
	}

	/**
	 * Any type other than mysql gets PostgreSQL.
	 */
	private static Connection connect(DBType type) throws SQLException {
		return type == DBType.mysql ? connectMySQL() : connect();
	}

	private static String translate(String sql) throws SqlTranslateException {
		// Text that starts with the dialect marker is passed through unchanged, and PostgreSQL
		// reads the marker as a leading comment.
		return sql.startsWith(KSQLTransfer.dialect) ? sql : TransUtil.translate(sql, POSTGRESQL);
	}

	/**
	 * Rethrowing the cause keeps the original exception type, such as SQLException, for callers.
	 */
	private static Object invoke(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Sets xdb up the way the host does (KSQL on, this part's default managers, a request context
	 * of tenant t1 and account a1 on this thread) and returns a context for the route "sys".
	 */
	public static synchronized ExtContext setup() throws SQLException {
		// Opens and closes one connection first, so a missing URL skips the test before any global
		// configuration changes.
		connect().close();
		XDBConfig.get().setUseKSQL(true);
		XDBConfig.setupIDGenner(new TestIDGenner());
		XDBConfig.setup(null, null, null, null, JdbcExternal::new);
		XDBConfig.getShardingConfigProvider().setContextKey("test");
		// The tenant and account set here are what rc carries in XDBExecutorTest.
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("t1");
		rc.setAccountId("a1");
		// The returned context has no parallel-execute hook; tests that run shards in parallel
		// build their own, as XDBExecutorTest does.
		return new ExtContext("sys", new PgHolder(), null);
	}

	/**
	 * Runs each statement of a resource script; statements end with ';' at a line end.
	 */
	public static void runScript(Connection con, String resource) throws SQLException, IOException {
		String text;
		// The resource must exist on the test class path; a missing one gives a null stream and a
		// NullPointerException here.
		try (InputStream in = XDBTestSupport.class.getClassLoader().getResourceAsStream(resource)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement stmt = con.createStatement()) {
			// Splitting on ';' followed by whitespace up to a newline drops those semicolons,
			// leaves a ';' inside a line in its statement, and skips blank pieces.
			for (String sql : text.split(";\\s*\n")) {
				if (!sql.trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
	}

	public static void execute(String sql) throws SQLException {
		// Each call opens and closes its own auto-commit connection, so the statement is committed
		// when the call returns.
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * A main connection and as many parallel ones as the queries ask for, each in a transaction
	 * that is committed when the connection is closed.
	 */
	public static class PgHolder extends AbstractParallelConnectionHolder {

		public PgHolder() throws SQLException {
			super();
		}

		@Override
		protected Connection createConnection(boolean isMain, String querySQL) throws SQLException {
			Connection con = connect(getDBType());
			// Only non-main connections have auto-commit off, so only they run in a transaction
			// that closeConnection commits.
			con.setAutoCommit(isMain);
			return con;
		}

		@Override
		protected void closeConnection(boolean isMain, Connection con) throws SQLException {
			// Commit only where auto-commit is off; JDBC drivers throw when commit is called in
			// auto-commit mode.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			con.close();
		}

		@Override
		protected void rollbackConnection(boolean isMain, Connection con) throws SQLException {
			// Rolls back without closing; closing is left to closeConnection.
			if (!con.getAutoCommit()) {
				con.rollback();
			}
		}

		@Override
		public DBType getDBType() {
			return DBType.postgresql;
		}
	}

	/** The same over connections to the test MariaDB. */
	public static final class MySQLHolder extends PgHolder {

		public MySQLHolder() throws SQLException {
			super();
		}

		/**
		 * Only the type changes; createConnection calls connect(getDBType()), so this override
		 * alone routes connections to connectMySQL.
		 */
		@Override
		public DBType getDBType() {
			return DBType.mysql;
		}
	}

	/**
	 * Each requiresNew opens its own connection and transaction, committed on close unless marked
	 * for rollback.
	 */
	static final class JdbcExternal extends XDBExternal {
		/**
		 * Set by doRequiresNew; close and the do methods expect it to have been called first.
		 */
		private Connection con;
		/**
		 * Once set, it stays set for this instance, so close rolls back.
		 */
		private boolean rollback;
		/**
		 * Run after the connection is closed, in the order they were added.
		 */
		private final List<Closeable> listeners = new ArrayList<>(2);

		@Override
		public void close() {
			try {
				if (rollback) {
					con.rollback();
				} else {
					con.commit();
				}
				con.close();
			} catch (SQLException e) {
				// Wrapped because close declares no checked exception; when this throws, the
				// listeners are not run.
				throw new IllegalStateException(e);
			}
			listeners.forEach(Closeable::close);
		}

		@Override
		public void markRollback() {
			rollback = true;
		}

		@Override
		protected void doRequiresNew(String tag) {
			try {
				// With no ExtContext bound, the transaction goes to PostgreSQL; otherwise it
				// follows the current holder's type, so MySQLHolder tests get MariaDB.
				con = connect(ExtContext.get() == null ? DBType.postgresql
						: ConnectionProvider.get().getConnectionHolder().getDBType());
				con.setAutoCommit(false);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void doNotSupported(String tag) {
			// Not-supported is served the same way, by a separate connection and transaction.
			doRequiresNew(tag);
		}

		@Override
		protected void addCloseableListener(Closeable c) {
			listeners.add(c);
		}

		@Override
		protected boolean doExecute(String dbRoute, String sql, Object[] params) {
			// Runs on this instance's own connection; dbRoute is not used.
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ParameterSetter.fill(false, ps, params);
				// True when the statement yields a result set, as PreparedStatement.execute
				// reports.
				return ps.execute();
			} catch (SQLException e) {
				// The SQL text becomes the exception message, so a failure shows which statement
				// it was.
				throw new IllegalStateException(sql, e);
			}
		}

		@Override
		protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ParameterSetter.fill(false, ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					// The consumer must finish with the result set here, since it and the
					// statement close when this returns.
					rsConsumer.accept(rs);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(sql, e);
			}
		}
	}

	public static final class TestIDGenner implements IDGenner {
		/**
		 * Seeded with the current time shifted left 8 bits so getCreateTime can shift back: a time
		 * of 1000 ms seeds 256000, and id 256001 >> 8 gives 1000 again.
		 */
		private static final AtomicLong seq = new AtomicLong(System.currentTimeMillis() << 8);

		@Override
		public long id() {
			return seq.incrementAndGet();
		}

		@Override
		public String stringId36() {
			// Base-36 text of a new id; getCreateTime(String) parses it back with the same radix.
			return Long.toString(id(), 36);
		}

		@Override
		public String stringId39() {
			// Same form as stringId36, with a fresh id on each call.
			return stringId36();
		}

		@Override
		public Date getCreateTime(long id) {
			return new Date(id >> 8);
		}

		@Override
		public Date getCreateTime(String id) {
			return getCreateTime(Long.parseLong(id, 36));
		}
	}
}

/*
 * Keeps a TXContext per thread whose handle stack holds the open scopes. The scope on top decides
 * the propagation, and its txRoot is the handle that owns the running transaction, or null when
 * none runs. Inside a transaction, __getConnection hands out one DelegateConnection per tenant,
 * account and sharing id, kept on the root handle; outside one, open makes a fresh auto-commit
 * connection. The other thread-locals carry state for the end of a request.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据库事务管理器。required / requiresNew / notSupported 在当前线程开一个事务范围(TXHandle,
 * try-with-resources 关闭)；事务内 DB 在每个数据库上只用一个连接，范围结束时一起提交或回滚，
 * 提交监听随后得到 onCommitted / onRollbacked。事务外写入自动提交，登记的提交监听立即得到 onCommitted。
 */
public class TX {

	private static final Log log = LogFactory.getLog(TX.class);

	private static final AtomicLong ids = new AtomicLong();

	private static final ThreadLocal<Throwable> responseException = new ThreadLocal<>();

	private static final ThreadLocal<Boolean> crossCallerHasTransaction = new ThreadLocal<>();

	/**
	 * withInitial gives each thread its own context, whose id comes from the same counter as the
	 * handle ids.
	 */
	private static final ThreadLocal<TXContext> context = ThreadLocal
			.withInitial(() -> new TXContext(ids.incrementAndGet()));

	private TX() {
	}

	public static TXContext __getTXContext() {
		return context.get();
	}

	public static TXHandle required() {
		return required(null);
	}

	/**
	 * Joins the running transaction, or begins one.
	 */
	public static TXHandle required(String tag) {
		TXContext ctx = context.get();
		TXHandle root = __getTransRootTXHandle();
		// A joining handle reuses the root's id and is passed the root handle. With no running
		// transaction, the handle gets a fresh id and no parent.
		TXHandle h = root != null ? new TXHandle(ctx, root.id, tag, Propagation.REQUIRED, root, false)
				: new TXHandle(ctx, ids.incrementAndGet(), tag, Propagation.REQUIRED, null, true);
		ctx.handles.push(h);
		return h;
	}

	public static TXHandle requiresNew() {
		return requiresNew(null);
	}

	/**
	 * Begins a transaction of its own; the running one waits until this scope is closed.
	 */
	public static TXHandle requiresNew(String tag) {
		TXContext ctx = context.get();
		// The handle gets a fresh id and no parent handle, so this scope does not join the handle
		// below it on the stack.
		TXHandle h = new TXHandle(ctx, ids.incrementAndGet(), tag, Propagation.REQUIRES_NEW, null, true);
		ctx.handles.push(h);
		return h;
	}

	public static TXHandle notSupported() {
		return notSupported(null);
	}

	/**
	 * Runs without a transaction, every write committing at once, until this scope is closed.
	 */
	public static TXHandle notSupported(String tag) {
		TXContext ctx = context.get();
		TXHandle h = new TXHandle(ctx, ids.incrementAndGet(), tag, Propagation.NOT_SUPPORTED, null, false);
		ctx.handles.push(h);
		return h;
	}

	/**
	 * The propagation of the current scope; NOT_SUPPORTED outside any.
	 */
	public static Propagation getPropagation() {
		TXHandle h = context.get().current();
		return h == null ? Propagation.NOT_SUPPORTED : h.getPropagation();
	}

	/**
	 * Keeps the exception that the thread's request ended with, for the code that answers it.
	 */
	public static void setResponseException(Throwable t) {
		responseException.set(t);
	}

	/**
	 * The kept exception, handed out once.
	 */
	public static Throwable getResponseException() {
		Throwable t = responseException.get();
		// The exception is removed as it is read, so a later request served by this thread does
		// not see it.
		responseException.remove();
		return t;
	}

	/**
	 * Whether the remote caller of the call this thread serves had a transaction.
	 */
	public static boolean __isCrossCallerHasTransaction() {
		return Boolean.TRUE.equals(crossCallerHasTransaction.get());
	}

	public static void __setCrossCallerHasTransaction(boolean hasTransaction) {
		crossCallerHasTransaction.set(hasTransaction);
	}

	/**
	 * At the end of a request: scopes that the thread left open are rolled back and closed.
	 */
	public static void checkLeak() {
		Deque<TXHandle> handles = context.get().handles;
		if (handles.isEmpty()) {
			return;
		}
		log.error("TX scopes left open at the end of the request, rolled back: " + handles);
		// Iteration runs from the newest scope down, and every scope is marked before anything is
		// closed.
		for (TXHandle h : handles) {
			h.markRollback();
		}
		// peekLast is the bottom of the push stack, which is the first scope the request opened.
		handles.peekLast().close();
	}

	public static boolean inTX() {
		return __getTransRootTXHandle() != null;
	}

	/**
	 * The handle that began the running transaction, or null outside one.
	 */
	public static TXHandle __getTransRootTXHandle() {
		TXHandle h = context.get().current();
		return h == null ? null : h.txRoot;
	}

	/**
	 * In a transaction the listener waits for its end; outside one it is told at once.
	 */
	public static void addCommitListener(CommitListener listener) {
		TXHandle root = __getTransRootTXHandle();
		// Outside a transaction, onCommitted runs now on the calling thread, and anything it
		// throws reaches the caller.
		if (root == null) {
			listener.onCommitted();
		} else {
			root.addCommitListener(listener);
		}
	}

	/**
	 * Throws when the running transaction has written to more than one database.
	 */
	public static void __checkMultiDBWrited() {
		TXHandle root = __getTransRootTXHandle();
		if (root == null) {
			return;
		}
		// Keys are tenant#account#sharingId. Writes on t#a#S1 alone pass, while writes on both
		// t#a#S1 and t#a#S2 throw.
		Set<String> writed = new HashSet<>(2);
		for (java.util.Map.Entry<String, DelegateConnection> e : root.connections.entrySet()) {
			if (e.getValue().hasWrited()) {
				writed.add(e.getKey());
			}
		}
		if (writed.size() > 1) {
			throw new IllegalStateException("One transaction writes to more than one database: " + writed);
		}
	}

	/**
	 * Read-only databases serve queries only outside a transaction, which must see its own writes.
	 */
	public static boolean __canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId,
			String... tables) {
		// Only the transaction state decides; the tenant, route, account and tables are not looked
		// at.
		return !inTX();
	}

	public static Connection __getConnection(String routeKey, boolean readOnly) throws SQLException {
		return __getConnection(routeKey, readOnly, null);
	}

	/**
	 * In a transaction, the transaction's connection to the route's database (opened on first use);
	 * outside one, a new auto-commit connection, on a read-only database when readOnly allows it.
	 */
	public static Connection __getConnection(String routeKey, boolean readOnly, String mainTable, String... tables)
			throws SQLException {
		TXHandle root = __getTransRootTXHandle();
		if (root == null) {
			return open(routeKey, readOnly, tables);
		}
		RequestContextInfo rci = RequestContextInfo.get();
		// Inside a transaction the data source is requested with readOnly false, whatever the
		// caller passed, and mainTable and tables are not used.
		DataSourceInfo dsi = DataSourceFactory.getDataSource(rci.getTenantId(), routeKey, rci.getAccountId(), false);
		// Connections are keyed by sharing id, so two route keys on the same database share one
		// connection within the transaction.
		String key = rci.getTenantId() + '#' + rci.getAccountId() + '#' + dsi.getDBConfig().getSharingId();
		DelegateConnection con = root.connections.get(key);
		if (con == null) {
			Connection inner = dsi.getXDataSource().getConnection();
			try {
				// Auto-commit is turned off so the writes wait for the transaction's end. If that
				// fails, the raw connection is closed, since nothing else holds it yet.
				inner.setAutoCommit(false);
			} catch (SQLException e) {
				inner.close();
				throw e;
			}
			con = new DelegateConnection(inner, routeKey, dsi.getDBConfig(), root, root.getPropagation(), false);
			root.connections.put(key, con);
		}
		return con;
	}

	/**
	 * A connection of its own, outside the running transaction.
	 */
	public static Connection __getAloneConnection(String routeKey, boolean readOnly, String mainTable,
			String... tables) throws SQLException {
		// This goes through open even inside a transaction, so the connection commits on its own.
		// __canQueryOnReadOnlyDB is then false, so readOnly never picks a read-only database.
		return open(routeKey, readOnly, tables);
	}

	public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean readOnly)
			throws SQLException {
		return __getConnection(routeKey, readOnly, null);
	}

	private static Connection open(String routeKey, boolean readOnly, String... tables) throws SQLException {
		RequestContextInfo rci = RequestContextInfo.get();
		boolean ro = readOnly && __canQueryOnReadOnlyDB(rci.getTenantId(), routeKey, rci.getAccountId(), tables);
		DataSourceInfo dsi = DataSourceFactory.getDataSource(rci.getTenantId(), routeKey, rci.getAccountId(), ro);
		Connection inner = dsi.getXDataSource().getConnection();
		TXHandle cur = context.get().current();
		try {
			// The data source may hand out a connection with auto-commit off; it is turned on so
			// each write commits at once.
			if (!inner.getAutoCommit()) {
				inner.setAutoCommit(true);
			}
		} catch (SQLException e) {
			inner.close();
			throw e;
		}
		// With tx null, close() frees the physical connection. forReadOnly comes from the chosen
		// database's config, and the propagation records the current scope's propagation when
		// there is one.
		return new DelegateConnection(inner, routeKey, dsi.getDBConfig(), null,
				cur == null ? null : cur.getPropagation(), dsi.getDBConfig().isReadOnly());
	}
}

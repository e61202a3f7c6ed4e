/*
 * A scope handle sits on its context's stack from opening until close. Close first closes any
 * scopes still open above it, then ends the transaction if this handle is the root. Ending walks
 * the root's connections in insertion order to commit or roll back, then restores auto-commit and
 * closes each one. Only after that are commit listeners told, so a listener sees the outcome
 * already applied.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.SecureExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One TX.required/requiresNew/notSupported scope, closed with try-with-resources. The handle that
 * began a transaction (its root) holds the transaction's connections and commit listeners, and
 * closing it commits, or rolls back when the transaction was marked rollback-only.
 */
public class TXHandle implements AutoCloseable {

	private static final Log log = LogFactory.getLog(TXHandle.class);

	final long id;
	private final String tag;
	private final Propagation propagation;
	private final TXContext ctx;
	/** The handle that owns the running transaction, this one if it began it; null outside one. */
	final TXHandle txRoot;

	private boolean rollback;
	private boolean closed;
	private long writtenStart;

	final Map<String, DelegateConnection> connections = new LinkedHashMap<>();
	private List<CommitListener> listeners;

	TXHandle(TXContext ctx, long id, String tag, Propagation propagation, TXHandle joined, boolean beginTX) {
		this.ctx = ctx;
		this.id = id;
		this.tag = tag;
		this.propagation = propagation;
		// With beginTX false the root is whatever joined handle is passed, so a null one leaves
		// this scope outside any transaction.
		this.txRoot = beginTX ? this : joined;
	}

	public String getTag() {
		return tag;
	}

	public Propagation getPropagation() {
		return propagation;
	}

	public boolean isInTX() {
		return txRoot != null;
	}

	/**
	 * Marks the whole running transaction rollback-only.
	 */
	public void markRollback() {
		rollback = true;
		// Forwarding to the root matters because only the root's own flag decides commit or
		// rollback in end().
		if (txRoot != null && txRoot != this) {
			txRoot.markRollback();
		}
	}

	public boolean isRollback() {
		return txRoot != null && txRoot != this ? txRoot.isRollback() : rollback;
	}

	/**
	 * Notes when the transaction first wrote.
	 */
	public void __beginOfWrittedDuration() {
		// Zero means not yet set, so only the time of the first write is kept.
		if (writtenStart == 0) {
			writtenStart = System.currentTimeMillis();
		}
	}

	/**
	 * Whether the transaction has written on any of its connections.
	 */
	public boolean __hasWrited() {
		TXHandle root = txRoot == null ? this : txRoot;
		for (DelegateConnection con : root.connections.values()) {
			if (con.hasWrited()) {
				return true;
			}
		}
		return false;
	}

	void addCommitListener(CommitListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<>(2);
		}
		listeners.add(listener);
	}

	/**
	 * Scopes opened inside this one and left open are closed first.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Inner scopes sit above this one on the stack: with [inner2, inner1, this] it closes
		// inner2, then inner1. If this handle is not on the stack at all, nothing else is closed.
		while (!ctx.handles.isEmpty() && ctx.handles.peek() != this && ctx.handles.contains(this)) {
			TXHandle inner = ctx.handles.peek();
			log.warn("TX scope '" + inner.tag + "' was not closed before its outer scope '" + tag + "'.");
			inner.close();
		}
		// Set before end() so a second close returns at once, even when end() threw.
		closed = true;
		ctx.handles.remove(this);
		if (txRoot == this) {
			end();
		}
	}

	private void end() {
		boolean commit = !rollback;
		SQLException error = null;
		for (DelegateConnection con : connections.values()) {
			try {
				if (commit) {
					con.getInner().commit();
				} else {
					con.getInner().rollback();
				}
			} catch (SQLException e) {
				// A failed commit rolls back the connections still open.
				if (error == null) {
					error = e;
				} else {
					error.addSuppressed(e);
				}
				// From here on listeners hear onRollbacked; the first exception is kept and later
				// ones are added to it as suppressed.
				commit = false;
			}
		}
		// Runs whether or not any commit failed, so every connection is closed either way.
		for (DelegateConnection con : connections.values()) {
			try {
				con.getInner().setAutoCommit(true);
			} catch (SQLException e) {
			}
			try {
				con.closeInner();
			} catch (SQLException e) {
				log.warn("TX close connection failed: " + e.getMessage());
			}
		}
		connections.clear();
		if (listeners != null) {
			for (CommitListener l : listeners) {
				try {
					if (commit) {
						l.onCommitted();
					} else {
						l.onRollbacked();
					}
				} catch (Throwable t) {
					log.error("TX commit listener failed: " + t.getMessage(), t);
				}
			}
		}
		// Thrown only after cleanup and listeners, so a failed commit still closes connections and
		// notifies listeners.
		if (error != null) {
			throw SecureExceptionUtil.wrapSQLException(error);
		}
	}

	@Override
	public String toString() {
		return "TXHandle[" + tag + ", " + propagation + ", id=" + id + (isRollback() ? ", rollback" : "") + ']';
	}
}

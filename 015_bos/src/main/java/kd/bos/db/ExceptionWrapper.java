/*
 * Builds the two exceptions for a failed SQL. The logged one always carries the SQL, plus the
 * parameters and connection details when the flags allow. The thrown one is a KDException whose
 * message depends on the show-exception mode. A cause that is already a KDException is thrown
 * unchanged. The error code distinguishes duplicate keys, timeouts and other SQL failures.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTimeoutException;
import java.util.Arrays;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Turns a failed SQL into the exception to log, with the SQL and what the settings add, and the
 * one to throw, which shows as much as the show-exception mode allows.
 */
class ExceptionWrapper {

	/**
	 * DEBUG shows the SQL in the thrown message, SAFE only the database's message, STRICT neither.
	 */
	enum ShowExceptionMode {
		STRICT, SAFE, DEBUG
	}

	private final Throwable logCause;
	private final Throwable rethrowCause;

	private ExceptionWrapper(Throwable logCause, Throwable rethrowCause) {
		this.logCause = logCause;
		this.rethrowCause = rethrowCause;
	}

	static Builder newBuilder() {
		return new Builder();
	}

	Throwable getLogCause() {
		return logCause;
	}

	Throwable getRethrowCause() {
		return rethrowCause;
	}

	static class Builder {
		private Throwable cause;
		private DelegateConnection conn;
		private String sql;
		private Object[] params;
		private boolean errorLogWithConnection;
		private boolean throwWithConnectionLifeCycle;
		private boolean logWithParameter;
		/**
		 * STRICT unless set, so the thrown exception shows nothing of the SQL by default.
		 */
		private ShowExceptionMode showExceptionMode = ShowExceptionMode.STRICT;

		Builder setCause(Throwable cause) {
			this.cause = cause;
			return this;
		}

		Builder setConn(DelegateConnection conn) {
			this.conn = conn;
			return this;
		}

		Builder setSql(String sql) {
			this.sql = sql;
			return this;
		}

		Builder setParams(Object[] params) {
			this.params = params;
			return this;
		}

		Builder setErrorLogWithConnection(boolean errorLogWithConnection) {
			this.errorLogWithConnection = errorLogWithConnection;
			return this;
		}

		Builder setThrowWithConnectionLifeCycle(boolean throwWithConnectionLifeCycle) {
			this.throwWithConnectionLifeCycle = throwWithConnectionLifeCycle;
			return this;
		}

		Builder setLogWithParameter(boolean logWithParameter) {
			this.logWithParameter = logWithParameter;
			return this;
		}

		Builder setShowExceptionMode(ShowExceptionMode showExceptionMode) {
			this.showExceptionMode = showExceptionMode;
			return this;
		}

		ExceptionWrapper build() {
			// A null cause gives an empty message, and a cause with a null message gives "null".
			String causeMsg = cause == null ? "" : String.valueOf(cause.getMessage());
			StringBuilder detail = new StringBuilder(causeMsg).append("\nSQL: ").append(sql);
			if (logWithParameter && params != null && params.length > 0) {
				detail.append("\nparams: ").append(Arrays.toString(params));
			}
			// The connection text, marked " (in TX)" when the connection is in a transaction, is
			// added to the log only with errorLogWithConnection, and to the thrown message only in
			// DEBUG mode with throwWithConnectionLifeCycle.
			String conInfo = conn == null ? "" : "\nconnection: " + conn + (conn.inTX() ? " (in TX)" : "");
			Throwable logCause = new SQLException(detail + (errorLogWithConnection ? conInfo : ""), cause);

			// Duplicate key covers both an integrity violation and SQLState "23505". A timeout
			// gives sQLRWTimeOut, and everything else gives sQL.
			ErrorCode code = cause instanceof SQLIntegrityConstraintViolationException
					|| cause instanceof SQLException && "23505".equals(((SQLException) cause).getSQLState())
							? BosErrorCode.sQLDuplicateKey
							: cause instanceof SQLTimeoutException ? BosErrorCode.sQLRWTimeOut : BosErrorCode.sQL;
			KDException rethrow;
			// A KDException cause is thrown as it is, whatever the mode.
			if (cause instanceof KDException) {
				rethrow = (KDException) cause;
			} else if (showExceptionMode == ShowExceptionMode.DEBUG) {
				rethrow = new KDException(cause, code, detail + (throwWithConnectionLifeCycle ? conInfo : ""));
			} else if (showExceptionMode == ShowExceptionMode.SAFE) {
				rethrow = new KDException(cause, code, causeMsg);
			} else {
				// STRICT gives neither the cause nor its message to the thrown exception.
				rethrow = new KDException(code, "sql exception");
			}
			return new ExceptionWrapper(logCause, rethrow);
		}
	}
}

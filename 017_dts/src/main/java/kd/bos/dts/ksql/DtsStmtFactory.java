/*
 * Maps each parsed statement to the handler that extracts its sync data, keeping one shared
 * handler per statement class.
 */
package kd.bos.dts.ksql;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.ksql.stmt.DtsDeleteStmtHandler;
import kd.bos.dts.ksql.stmt.DtsExecStmtHandler;
import kd.bos.dts.ksql.stmt.DtsIfStmtHandler;
import kd.bos.dts.ksql.stmt.DtsInsertStmtHandler;
import kd.bos.dts.ksql.stmt.DtsStmtHandler;
import kd.bos.dts.ksql.stmt.DtsUpdateStmtHandler;
import kd.bos.dts.ksql.stmt.UnsupportStmtHandler;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class DtsStmtFactory {

	/**
	 * Keyed by the statement's runtime class name; each handler is built once per class and then
	 * reused by every caller, so one instance serves all threads.
	 */
	private static ConcurrentHashMap<String, DtsStmtHandler> outputMap = new ConcurrentHashMap<>();

	public static DtsStmtHandler getDtsStmtParse(final SqlStmt stmt) {
		String className = stmt.getClass().getName();
		// The lambda runs only on a miss, and its instanceof checks test the statement of that
		// first call.
		return outputMap.computeIfAbsent(className, (x) -> {
			if (stmt instanceof SqlUpdateStmt) {
				return new DtsUpdateStmtHandler();
			} else if (stmt instanceof SqlDeleteStmt) {
				return new DtsDeleteStmtHandler();
			} else if (stmt instanceof SqlInsertStmt) {
				return new DtsInsertStmtHandler();
			} else if (stmt instanceof SqlIfStmt) {
				return new DtsIfStmtHandler();
            } else if (stmt instanceof SqlExecStmt) {
                // p_DropIdx, p_AlterPK, p_AlterColumn, p_ModifyObjectName
                return new DtsExecStmtHandler();
			} else {
				// Any other statement kind gets UnsupportStmtHandler, cached the same way.
				return new UnsupportStmtHandler();
			}
		});
	}
}

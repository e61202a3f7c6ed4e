/*
 * Single-method contract for processing one parsed ksql statement with its parameters.
 */
package kd.bos.dts.ksql.stmt;

import kd.bos.ksql.dom.stmt.SqlStmt;

@FunctionalInterface
public interface DtsStmtHandler {

	void parse(SqlStmt sqlStmt,String ksql,Object... params)throws Exception;
}

/*
 * Callback that receives the statement whose run was interrupted.
 */
package kd.bos.ksql.shell;

import java.sql.Statement;

/**
 * Told when a statement is interrupted.
 */
public interface IInterruptListener {
	void interrupted(Statement statement);
}

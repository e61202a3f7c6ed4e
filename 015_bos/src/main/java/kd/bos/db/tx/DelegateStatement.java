package kd.bos.db.tx;

import java.sql.Statement;

/**
 * Marks a statement made by a DelegateConnection: its getConnection() is that DelegateConnection.
 */
public interface DelegateStatement {

	Statement getInnerStatement();
}

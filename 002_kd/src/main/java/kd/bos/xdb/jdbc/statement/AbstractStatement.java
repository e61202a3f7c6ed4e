/*
 * Base for the statement factories, sharing one XDBConfig captured when the class is initialized.
 */
package kd.bos.xdb.jdbc.statement;

import kd.bos.xdb.XDBConfig;

public abstract class AbstractStatement {

    protected static final XDBConfig config = XDBConfig.get();

}

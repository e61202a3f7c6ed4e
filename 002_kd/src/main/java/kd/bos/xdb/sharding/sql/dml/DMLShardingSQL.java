/*
 * Abstract base for DML sharding statements; it passes the statement info straight to the
 * condition-based sharding parent.
 */
package kd.bos.xdb.sharding.sql.dml;

import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public abstract class DMLShardingSQL extends ConditionShardingSQL {

    public DMLShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

}

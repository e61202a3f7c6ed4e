/*
 * Represents a statement already routed to its final table or tables, so it cannot be split again:
 * canSharding returns false and sharding throws. It holds one SQLInfo. That SQLInfo comes from a
 * condition-based sharding SQL through genNoShardingSQL, or from the statement text and
 * parameters. The target table names are kept in the base-class list.
 */
package kd.bos.xdb.sharding.sql;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * 已经是最终分表后的SQL语句, 不可再分片
 * 
 *
 */
public  class FinalShardingSQL extends ShardingSQL {
	
	private final SQLInfo sqlInfo;
	
	/**
	 * Returns ss's own SQLInfo unless ss is a ConditionShardingSQL with an Iterable or array
	 * parameter, which triggers genNoShardingSQL. For example, params {1, [2,3]} regenerate it,
	 * while {1, 2} or null params do not.
	 */
	public static SQLInfo finallyShardingSQL(ShardingSQL ss) {
		SQLInfo si = ss.getSQLInfo();
		if(ss instanceof ConditionShardingSQL) {
			Object[] params = si.getParams();
			if(params != null) {
				boolean shouldExpandIn = false;
				for(Object param : params) {
					if(param != null && (param instanceof Iterable || param.getClass().isArray())) {
						shouldExpandIn = true;
						break;
					}
				}
				if(shouldExpandIn) {
					si = ((ConditionShardingSQL)ss).genNoShardingSQL();
				}
				return si;
			}
		}
		return si;
	}

	/**
	 * The no-arg super constructor leaves stmtInfo null, which is why getSQLInfo and toString are
	 * overridden here.
	 */
	public FinalShardingSQL(StatementInfo stmtInfo) {
		super();
		ShardingSQL ss = stmtInfo.shardingSQL();
		if(ss instanceof ConditionShardingSQL) {
			sqlInfo = ((ConditionShardingSQL)ss).genNoShardingSQL();
		}else {
			sqlInfo = new SQLInfo(stmtInfo.getSQLStatement().toString(),
					stmtInfo.getSQLInfo().getParams(), true);
			// Copies the hint context so the rebuilt SQLInfo keeps it.
			sqlInfo.setShardingHintContext(stmtInfo.getSQLInfo().getShardingHintContext());
		}
	}
	
	public FinalShardingSQL(SQLInfo sqlInfo, String shardingTable) {
		super();
		this.sqlInfo = sqlInfo;
		addShardingTable(shardingTable);
	}
	
	protected FinalShardingSQL(SQLInfo sqlInfo, List<String> shardingTables) {
		super();
		this.sqlInfo = sqlInfo;
		addShardingTables(shardingTables);
	}
	
	@Override
	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}
	
	@Override
	public String toString() {				
		return this.sqlInfo.toString();
	}
	
	@Override
	public boolean canSharding() {
		return false;
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		throw new UnsupportedOperationException(BosRes.get("bos-xdb", "FinalShardingSQL_0", "{0}不可再分片:{1} ",shardingSourceTable,sqlInfo));
	}
}

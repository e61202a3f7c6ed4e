/*
 * Base of statements that can be split across sharded tables. Subclasses implement sharding to
 * produce pieces for a source table under a strategy. Each piece records the physical table names
 * it targets in shardingTables. canSharding defaults to true.
 */
package kd.bos.xdb.sharding.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 *
 * 分片SQL
 * @see StatementInfo#shardingSQL()
 * 
 *
 */
public abstract class ShardingSQL {
	protected final StatementInfo 	stmtInfo;
	private List<String> shardingTables = new ArrayList<>();
	public ShardingSQL(StatementInfo stmtInfo) {
		super();
		this.stmtInfo = stmtInfo;
	}

	/**
	 * For subclasses built without a statement; getSQLInfo and toString here would dereference the
	 * null stmtInfo unless overridden.
	 */
	protected ShardingSQL() {
		this.stmtInfo = null;
	}
	
	public StatementInfo getStatementInfo(){
		return stmtInfo;
	}
	
	public SQLInfo getSQLInfo() {
		return stmtInfo.getSQLInfo();
	}

	public List<String> getShardingTables() {
		return shardingTables;
	}
	
	protected void addShardingTable(String shardingTable) {
		this.shardingTables.add(shardingTable);
	}
	
	protected void addShardingTables(List<String> shardingTables) {
		this.shardingTables.addAll(shardingTables);
	}
	
	public boolean canSharding() {
		return true;
	}
	
	@Override
	public String toString() {		
		return stmtInfo.toString();
	}
	
	public abstract ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy);
}

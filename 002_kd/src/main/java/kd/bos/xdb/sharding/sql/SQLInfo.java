/*
 * Mutable holder for a SQL text, its positional parameter array, a flag marking it as sharding
 * SQL, and an optional sharding hint context. toString yields only the SQL text.
 */
package kd.bos.xdb.sharding.sql;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 *
 * SQL信息类
 * 
 *
 */
public final class SQLInfo {
	private String sql;
	/**
	 * Held by reference: getParams and setParams share the same array, so later changes to it by
	 * callers show up here.
	 */
	private Object[] params;
	private boolean shardingSQL;
	private ShardingHintContext shardingHintContext;
	
	/**
	 * Leaves every field null or false for the setters to fill.
	 */
	public SQLInfo() {
		super();
	}

	public SQLInfo(String sql, Object[] params, boolean shardingSQL) {
		super();
		this.sql = sql;
		this.params = params;
		this.shardingSQL = shardingSQL;
	}

	public String getSql() {
		return sql;
	}
	
	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
	
	public boolean isShardingSQL() {
		return shardingSQL;
	}
	
	public void setShardingSQL(boolean shardingSQL) {
		this.shardingSQL = shardingSQL;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	public void setShardingHintContext(ShardingHintContext shardingHintContext) {
		this.shardingHintContext = shardingHintContext;
	}
	
	@Override
	public String toString() {		
		return sql;
	}
	
}

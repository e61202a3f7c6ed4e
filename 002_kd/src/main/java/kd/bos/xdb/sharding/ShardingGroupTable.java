/*
 * Collects, for one sharding table, the field values found for it and an optional hint context.
 * The table name can be swapped for a prototype table while the collected values are kept. Field
 * values are added, cleared and read through one mutable list.
 */
package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 分库表.
 * 
 */
public final class ShardingGroupTable {

	// 分库表名
	private String shardingTable;

	// 分库或in参数字段
	private List<ShardingFieldValue> fieldValues = new ArrayList<>();
	
	// 指定分库的hint上下文
	private ShardingHintContext shardingHintContext;

	public ShardingGroupTable(String shardingTable) {
		this.shardingTable = shardingTable;
	}

	/**
	 * 把当前分库表设置为指定表的原型分库表
	 *
	 * @param prototypeTable 原型表名
	 */
	public void setShardingTableAsPrototypeTable(String prototypeTable) {
		this.shardingTable = prototypeTable;
	}

	public void addShardingFieldValue(ShardingFieldValue fieldValue) {
		this.fieldValues.add(fieldValue);
	}

	public void addShardingFieldValues(List<ShardingFieldValue> fieldValues) {
		this.fieldValues.addAll(fieldValues);
	}

	public void clearFieldValues() {
		this.fieldValues.clear();
	}

	public String getShardingTable() {
		return shardingTable;
	}

	public List<ShardingFieldValue> getFieldValues() {
		// Returns the live list, not a copy, so callers' changes affect this table.
		return fieldValues;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	public void setShardingHintContext(ShardingHintContext shardingHintContext) {
		this.shardingHintContext = shardingHintContext;
	}
	
	public ShardingHintContext setIfExistsShardingHintContext(String table) {
		// Stores the current hint context only when one exists and applies to this table.
		// Otherwise the stored context is left unchanged and null is returned.
		ShardingHintContext ctx = ShardingHintContext.get();
		if (ctx != null && ctx.isHintForTable(table)) {
			this.setShardingHintContext(ctx);
			return ctx;
		}
		return null;
	}

	@Override
	public String toString() {
		List<ShardingFieldValue> list = new ArrayList<>(fieldValues);
		// Sorts a copy by position, so a stored order of [forgid:2, fid:1] prints as t_a[fid:1,
		// forgid:2] and the stored list keeps its order.
		list.sort((f1, f2) -> f1.getPosIndex() - f2.getPosIndex());
		return shardingTable + list;
	}
}

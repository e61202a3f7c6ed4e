/*
 * Mutable record of what a SELECT needs when shard results are merged: the UNION and DISTINCT
 * flags, whether aggregates are present, the select items, GROUP BY and ORDER BY info, and paging.
 * The setters that switch flags on are package-private and are called by the visitor in this
 * package. The public setters and resetDistinct allow changes from other packages.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询的一些信息，包括union,distinct,orderBy,groupBy,aggregate
 *
 */
public class SelectFeature {

	private boolean union = false;

	/**
	 * Starts as true, and only setAllUnionAll changes it.
	 */
	private boolean allUnionAll = true;


	private boolean distinct = false;

	private boolean hasAggregate = false;

	/**
	 * Shared mutable list: GroupByInfo and OrderByInfo wrap this same list, so items added later
	 * appear in them too.
	 */
	private List<SQLSelectItem> selectItems = new ArrayList<SQLSelectItem>();
	private GroupByInfo groupByInfo;
	private OrderByInfo orderByInfo;
	// select item 改变前的order by info,包含类型：group by + order by
	private OrderByInfo originalOrderByInfo;
	// select item 改变前的group by和order by相同
	private boolean groupbyAndOrderbySame;

	/**
	 * offset and length come from an outermost TOP or LIMIT; a length of 0 means no paging.
	 */
	private int offset = 0;
	// 如果是分页查询，最后需要根据limit来截取merge后的结果集
	private int length = 0;

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isUnion() {
		return union;
	}

	void setDistinct() {
		this.distinct = true;
	}
	
	public void resetDistinct() {
		this.distinct=false;
	}

	void setUnion() {
		this.union = true;
	}

	public boolean isAllUnionAll() {
		return allUnionAll;
	}

	public void setAllUnionAll(boolean allUnionAll) {
		this.allUnionAll = allUnionAll;
	}

	void setHasAggregate() {
		this.hasAggregate = true;
	}

	public void setGroupByInfo(GroupByInfo groupByInfo) {
		this.groupByInfo = groupByInfo;
	}

	public void setOrderByInfo(OrderByInfo orderByInfo) {
		this.orderByInfo = orderByInfo;
	}
	
	public void setOriginalOrderByInfo(OrderByInfo originalOrderByInfo) {
		this.originalOrderByInfo=originalOrderByInfo;
	}
	
	public OrderByInfo getOriginalOrderByInfo(){
		return originalOrderByInfo;
	}
	
	public void setGroupbyAndOrderbySame(){
		this.groupbyAndOrderbySame=true;
	}
	
	public void addSQLSelectItem(SQLSelectItem item){
		this.selectItems.add(item);
	}
	
	public List<SQLSelectItem> getSelectItems(){
		return selectItems;
	}

	public GroupByInfo getGroupByInfo() {
		return groupByInfo;
	}

	public OrderByInfo getOrderByInfo() {
		return orderByInfo;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean hasGroupBy() {
		return groupByInfo!=null;
	}

	public boolean hasAggregate() {
		return hasAggregate;
	}
	
	public boolean isGroupbyAndOrderbySame() {
		return groupbyAndOrderbySame;
	}

	public boolean hasOrderBy() {
		return this.orderByInfo!=null;
	}

	public boolean hasDistinct() {
		return distinct;
	}

	/**
	 * LIMIT 0 also reads as no limit, since only a positive length counts.
	 */
	public boolean hasLimit() {
		return this.length>0;
	}
}

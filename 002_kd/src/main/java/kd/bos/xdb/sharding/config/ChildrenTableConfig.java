/*
 * Describes a child table joined to a parent config by joinField = parentField and sharded by its
 * join field. Construction links it into the tree: it takes its level and entity number from the
 * parent and registers its table as a group table of the main config at the root. It then builds a
 * ChildrenStrategy from the parent's strategy and adds itself to the parent's children map.
 * Category flags are kept as attributes, and setting most of them also changes the parent's
 * primary-key field.
 */
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;

/**
 * 子表配置
 * 
 */
public class ChildrenTableConfig extends BaseShardingConfig implements ShardingConfig {

	private String name;
	// 是否启用，默认启用
	private boolean enabled = true;
	
	private String table;
	
	// 子表关联字段
	private String joinField;

	// 父表关联字段
	private String parentField;
	
	// 标识是不是有级联的子表
	private boolean hasChildren;
	
	// 上一层表配置
	private ShardingConfig parent;
	
	private ChildrenStrategy strategy ;
	
	private final String[] shardingFields;
	
	/**
	 * Table and field names are lower-cased, so null arguments throw NullPointerException. The
	 * parent must be fully built, because its level, entity number and strategy are read here.
	 */
	ChildrenTableConfig(String name, String table, String joinField, String parentField, ShardingConfig parent, boolean isMock) {
		this.name = name;
		// One level deeper than the parent, e.g. a child of a level-2 table is level 3.
		this.level = parent.getLevel() + 1;
		this.parent = parent;
		this.table = table.toLowerCase();
		this.joinField = joinField.toLowerCase();
		this.parentField = parentField.toLowerCase();
		this.shardingFields = new String[] {this.joinField};
		this.pkField = this.joinField;
		if(parent instanceof ChildrenTableConfig) {
			((ChildrenTableConfig)parent).setHasChildren(true);
		}
		this.entityNumber = parent.getEntitynumber();
		ShardingConfig sc = parent;
		// Walks up the parent links. Each config on the way must be a ChildrenTableConfig, and the
		// chain must end at a MainTableConfig.
		while(!(sc instanceof MainTableConfig)) {
			sc = ((ChildrenTableConfig) sc).parent;
		}
		((MainTableConfig)sc).addGroupTable(this.table);
		
		// Adding this config to the parent's children map comes last, after the strategy is set
		// up. The key is name#table with the table as passed, before lower-casing, so a later
		// child with the same key replaces this one.
		strategy = new ChildrenStrategy();
		// The index flag and primary-key field come from the parent's strategy, which must be an
		// AbstractShardingStrategy.
		strategy.setIndexPK(parent.isIndexPK());
		strategy.setPKField(((AbstractShardingStrategy) parent.getShardingStrategy()).getPKField());
		// mock 配置不初始化策略
		if (!isMock) {
			strategy.initConfig(this);
		}
		
		((BaseShardingConfig)parent).childrenConfigMap.put(name + '#' + table, this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTable() {
		return table;
	}

	@Override
	public String[] getShardingFields() {
		return shardingFields;
	}
	
	public ShardingConfig getParent() {
		return parent;
	}

	@Override
	public ShardingStrategy getShardingStrategy() {
		return strategy;
	}
	
	public String getJoinField() {
		return joinField;
	}

	public String getParentField() {
		return parentField;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// Prints the join, e.g. t_entry.fid=t_main.fid.
		return table + '.' + joinField + '=' + parent.getTable() + '.' + parentField;
	}

	@Override
	public final boolean isIndexPK() {
		// Delegates up the parent chain, so all children share the root's flag, and setting it
		// here changes the parent.
		return this.parent.isIndexPK();
	}

	@Override
	public void setIndexPK(boolean indexPK) {
		this.parent.setIndexPK(indexPK);
	}
	
	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}
	
	// --- 表分类 ---
	// 多语言表
	public boolean isLangTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_lang_table.name());
		// A missing attribute counts as false.
		return b != null && b.booleanValue() == true;
	}
	
	public void setLangTableConfig() {
		setAttribute(AttributeEnum.is_lang_table.name(), Boolean.TRUE);
		// Flags this table, and when the parent is itself a child table, makes the parent's key
		// field this table's join field.
		setParentPkField();
	}
	
	// 集团子表
	public boolean isGroupTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_group_table.name());
		return b != null && b.booleanValue() == true;
	}
	
	public void setGroupTableConfig() {
		setAttribute(AttributeEnum.is_group_table.name(), Boolean.TRUE);
		setParentPkField();
	}
	
	// tc子表
	public boolean isTcTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_tc_table.name());
		return b != null && b.booleanValue() == true;
	}
	
	public void setTcTableConfig() {
		setAttribute(AttributeEnum.is_tc_table.name(), Boolean.TRUE);
		setParentPkField();
	}
	
	// 隐私表：父表为二级子表时其主键字段设为fentryid，否则设为fdetailid
	public void setPrivacyTableConfig() {
		setAttribute(AttributeEnum.is_privacy_table.name(), Boolean.TRUE);
		if (parent instanceof ChildrenTableConfig) {
			// A parent at level 2 gets fentryid and any other child parent gets fdetailid, while a
			// main-table parent is left unchanged. Unlike the other setters, this one does not use
			// the join field.
			if (parent.getLevel() == 2) {
				((ChildrenTableConfig)parent).setPKField("fentryid");
   			} else {
   				((ChildrenTableConfig)parent).setPKField("fdetailid");
   			}
		}
	}
	
	public boolean isPrivacyTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_privacy_table.name());
		return b != null && b.booleanValue() == true;
	}
	
	// wb子表
	public boolean isWbTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_wb_table.name());
		return b != null && b.booleanValue() == true;
	}
	
	public void setWbTableConfig() {
		setAttribute(AttributeEnum.is_wb_table.name(), Boolean.TRUE);
		setParentPkField();
	}
	
	// lk子表
	public boolean isLkTableConfig() {
		Boolean b = this.<Boolean> getAttribute(AttributeEnum.is_lk_table.name());
		return b != null && b.booleanValue() == true;
	}
	
	public void setLkTableConfig() {
		setAttribute(AttributeEnum.is_lk_table.name(), Boolean.TRUE);
		setParentPkField();
	}
	
	// 分录子表：不属于以上分类的子表
	public boolean isEntryTableConfig() {
		// The privacy flag is not checked here, so a table flagged only as privacy still counts as
		// an entry table.
		return !isLangTableConfig() && 
				!isGroupTableConfig() && 
				!isTcTableConfig() && 
				!isWbTableConfig() &&
				!isLkTableConfig();
	}
	
	// 父表为子表时，以关联字段作为其主键字段
	private void setParentPkField() {
		if(parent instanceof ChildrenTableConfig) {
			((ChildrenTableConfig)parent).setPKField(joinField);
		}
	}
	
	@Override
	public void mockSet(String name, String table) {
		// Replaces the name and table as given, without lower-casing them and without re-keying
		// the parent's children map.
		this.name = name;
		this.table = table;
	}
}

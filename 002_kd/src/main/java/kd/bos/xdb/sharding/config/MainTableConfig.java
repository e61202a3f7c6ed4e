/*
 * Builds the sharding configuration for a top-level table. The constructor copies the field names
 * out of the sharding field defines, lowercases the table and seeds the group table set with that
 * table. It then stores the range, index and field defines in the shared options before handing
 * itself to the strategy. Child configs in the same package can extend the group through
 * addGroupTable. The mock setters overwrite name, table and group set directly.
 */
package kd.bos.xdb.sharding.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class MainTableConfig extends BaseShardingConfig implements ShardingConfig {
	private String name;
	private boolean enabled = true;
	private boolean indexPK = false;
	private String[] shardingFields;
	private String table;
	private ShardingStrategy shardingStragy;
	private Set<String> groupTables = new HashSet<>();

	MainTableConfig(String entityNumber, String name, String table, FieldDefine[] shardingFieldDefines, ShardingStrategy shardingStragy,
			DataRowsRange dataRowsRange, IndexDefine[] indexDefines, boolean isMock) {
		super();
		this.entityNumber = entityNumber;
		this.name = name;
		this.level = 1;
		this.shardingStragy = shardingStragy;
		// Lowercased here, so getTable and the first group table entry are lowercase; mockSet
		// later stores its table exactly as given.
		this.table = table.toLowerCase();
		this.shardingFields = new String[shardingFieldDefines.length];
		for (int i = 0; i < shardingFieldDefines.length; ++i) {
			shardingFields[i] = shardingFieldDefines[i].getField();
		}
		this.groupTables.add(this.table);
		// Index defines must be set before sharding field defines, because setIndexDefines clears
		// the options' lookup cache, which would otherwise drop the table:field entries that
		// setShardingFieldDefines adds.
		this.getOptions().setDataRowsRange(dataRowsRange);
		this.getOptions().setIndexDefines(indexDefines);
		this.getOptions().setShardingFieldDefines(shardingFieldDefines);
		// initConfig runs last, so every field and option it may read is already set; mock configs
		// never reach the strategy.
		if (!isMock) {
			shardingStragy.initConfig(this);
		}
	}

	@Override
	public String[] getShardingFields() {
		return shardingFields;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTable() {
		return table;
	}

	public Set<String> getGroupTables() {
		// Read-only view over the live set, so later addGroupTable calls show through it.
		return Collections.unmodifiableSet(groupTables);
	}

	void addGroupTable(String table) {
		this.groupTables.add(table);
	}

	@Override
	public ShardingStrategy getShardingStrategy() {
		return shardingStragy;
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
	public boolean isIndexPK() {
		return indexPK;
	}

	@Override
	public void setIndexPK(boolean indexPK) {
		this.indexPK = indexPK;
	}

	@Override
	public void mockSet(String name, String table) {
		this.name = name;
		this.table = table;
	}

	public void mockSetGroupTables(Set<String> groupTables) {
		// Stores the caller's own set instance rather than a copy, so later changes to it are seen
		// here.
		this.groupTables = groupTables;
	}

	@Override
	public String toString() {
		// For example, table t_order with sharding field fid gives "t_order:[fid]," followed by
		// the strategy's string form.
		return table + ':' + Arrays.asList(shardingFields) + ',' + shardingStragy;
	}
}

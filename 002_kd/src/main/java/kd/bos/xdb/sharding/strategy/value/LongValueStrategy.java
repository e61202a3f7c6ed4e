/*
 * Routes rows by a Long-typed sharding value: shardingIndex adds up the Number values, reduces any
 * total above SHARDING_INDEX_LIMIT with HashCodeUtil.getHashMod, and then either returns that
 * single index or matches it against the existing sharding tables. getAllShardingTables reads the
 * table list from the configured table manager.
 */
package kd.bos.xdb.sharding.strategy.value;

import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 指示分表字段类型为Long
 */
@Deprecated
public class LongValueStrategy extends AbstractShardingStrategy {

	private static final int SHARDING_INDEX_LIMIT = 999999;

	@Override
	protected void onInitConfig() {
	}

	@Override
	public boolean notValueExcludeSharding() {
		return singleShardingField;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		try {
			return XDBConfig.getTableManager().getShardingTable(config.getTable());
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Example: values 3 and 5 give index 8, which is below the limit and so stays unchanged; each
	 * value must be a Number or the cast fails.
	 */
	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		long index = 0;
		for (Object value : values) {
			long v = ((Number) value).longValue();
			index += v;
		}
		if (index > SHARDING_INDEX_LIMIT) {
			index = HashCodeUtil.getHashMod(index, SHARDING_INDEX_LIMIT);
		}
		// A single computed index is returned when the context asks for index generation or when
		// more than one sharding field is configured; otherwise only the first filter type is used
		// to pick existing tables.
		if (ShardingContext.get().shouldGenShardingIndex() || !singleShardingField) {
			return new long[] { index };
		}
		return FilterTypeUtil.filterShardingTable(getAllShardingTablesUseHintContext(true), filterTypes[0], index, false);
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}

}

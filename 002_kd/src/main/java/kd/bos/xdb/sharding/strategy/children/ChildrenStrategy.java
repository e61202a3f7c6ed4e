/*
 * Works out which shard indexes a child table's rows live in, given values of the child's link to
 * its parent, by borrowing the parent's sharding. When the link field is the parent's only
 * sharding field, every call is handed to the parent strategy. Otherwise values are looked up in
 * the index-PK store shared with the parent, and misses are resolved by querying the parent table
 * for its sharding fields and running each row through the parent strategy. onInitConfig must run
 * before any lookup, and data-move commits refresh the equality cache and cascade to this table's
 * children.
 */
package kd.bos.xdb.sharding.strategy.children;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.SQLUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.children.ChildrenSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.children.QueryParentSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 子表策略<br>
 */
public class ChildrenStrategy extends AbstractShardingStrategy
{
    private String table;
	private ChildrenTableConfig childrenConfig;
	/**
	 * Parent-query SQL cached per filter shape: the key is the filter-type list text or the
	 * between_and name.
	 */
	private Map<String, String> queryParentValuesSQLMap = new ConcurrentHashMap<>();
	/**
	 * Parent's sharding fields joined by commas, e.g. {fa, fb} gives "fa,fb"; used as the SELECT
	 * list, so columns come back in sharding-field order.
	 */
	private String selectFields;
    private ShardingConfig parentConfig;
    /**
     * True only when the parent has exactly one sharding field and it equals the child's parent
     * field, ignoring case.
     */
    private boolean joinWithShardingField = false;
    // 是否是直占主表的一级子表(如：task_reward_conditions->task)
    private boolean firstLevelChildren;


    @Override
    protected void onInitConfig()
    {
		this.childrenConfig = (ChildrenTableConfig) config;
		this.table = childrenConfig.getTable();
        this.parentConfig = childrenConfig.getParent();
        ShardingConfig rootConfig = parentConfig;
        // Reads each ancestor's parentConfig, so every ancestor strategy must be initialized
        // before this one.
        while(rootConfig.getShardingStrategy() instanceof ChildrenStrategy)
        {
        	rootConfig = ((ChildrenStrategy) rootConfig.getShardingStrategy()).parentConfig;
        }

    	firstLevelChildren = this.parentConfig == rootConfig;

        StringBuilder selectFields = new StringBuilder();

        String[] shardingFields = parentConfig.getShardingFields();
        for (int i = 0; i < shardingFields.length; i++)
        {
        	if(i > 0)
        	{
        		selectFields.append(',');
        	}

        	selectFields.append(shardingFields[i]);
        }

        this.selectFields = selectFields.toString();

        if (shardingFields.length == 1 && shardingFields[0].equalsIgnoreCase(childrenConfig.getParentField()))
        {
        	joinWithShardingField = true;
        }
    }

	@Override
    protected void initConfigAssignIndexPKStore()
	{
        // Reuses the parent's store, so a single store holds the cached indexes for every table in
        // the group, keyed by table name.
        this.indexPKStore = ((AbstractShardingStrategy) ((ChildrenTableConfig) this.config)
                .getParent()
                .getShardingStrategy())
                .getIndexPKStore();
        this.indexPKStore.initCacheSize(this.config.getTable());
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists)
	{
		if(onlyExists)
		{
			try
            {
                return XDBConfig.getTableManager().getShardingTable(childrenConfig.getTable());
            } catch (SQLException e)
            {
                throw ExceptionUtil.wrap(e);
            }
		}

		// Names are derived from the parent's by keeping the suffix from the last '$' and swapping
		// in this table's alias, e.g. parent "t_a$2" with alias "t_b" gives "t_b$2".
		String[] parentTables = childrenConfig.getParent().getShardingStrategy().getAllShardingTables(onlyExists);
		String[] ret = new String[parentTables.length];

		TableName tn = TableName.of(this.table);
		String aliasTableName = tn.getAliasName();
		for( int i = 0; i < ret.length; i++)
		{
			ret[i] = aliasTableName + parentTables[i].substring(parentTables[i].lastIndexOf("$"));
		}

		return ret;
	}

	/**
	 * 批量游标时，比如【关联字段=xx】可以根据值批量查询，如果【关联字段 in (xx1, xx2,...)】如果只返回一个
	 * ShardingIndex，这种情形也认为是支持批量查询
	 */
	@Override
	public boolean isSupportBatchShardingIndex()
	{
		if(joinWithShardingField)
		{
        	// 关联字段是父表的切分字段，则直接取分表对象切分键
			return ((AbstractShardingStrategy)parentConfig.getShardingStrategy()).isSupportBatchShardingIndex();
		}

		return true;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values)
	{
		ChildrenSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled())
		{
			mc.actionMetric().stat(span = new ChildrenSpan(childrenConfig.getTable(), childrenConfig.getJoinField(),
					values));
		}

		long[] ret = doShardingIndex(filterTypes, values, span);
		if(span != null)
		{
			span.setIndexies(ret);
		}

		return ret;
	}

	private long[] doShardingIndex(FilterType[] filterTypes, Object[] values, ChildrenSpan span)
	{
		if(joinWithShardingField)
        {
			// 关联字段是父表的切分字段，则直接取分表对象切分键
			if(span != null)
			{
				span.setMessage("turn to sharding parent " + this.parentConfig.getTable());
			}
			return ((AbstractShardingStrategy)this.parentConfig.getShardingStrategy()).shardingIndex(filterTypes, values);
        }

		// Only equality and in-list filters can be mapped through a parent lookup; anything else
		// fails with the table, field, filters and values.
		for (FilterType ft : filterTypes)
		{
			if (ft != FilterType.eq && ft != FilterType.in_range)
			{
				throw new IllegalArgumentException("Children sharding table filter only support '=' and 'in': "
						+ this.table + '.' + childrenConfig.getJoinField() + Arrays.toString(filterTypes)
						+ Arrays.toString(values));
			}
		}

		// Batch means a single filter carrying several values (an IN list); any other shape goes
		// to the single-value path.
		boolean batch = filterTypes.length == 1 && values.length > 1;

		if (batch)
		{
			Set<Long> ret = new HashSet<>();
			List<Object> others = new ArrayList<>();
			ActionMetric am = MetricsCollector.getCurrent().actionMetric();
			// Cache hits keep their indexes; misses are resolved together by one IN query on the
			// parent.
			for (Object value : values)
			{
				Long index = indexPKStore.getCache(am, this.table, value);
				if (index != null)
				{
					ret.add(index);
				} else
				{
					others.add(value);
				}
			}

			if (others.isEmpty())
			{
				if(span != null)
				{
					span.setMessage("batch hit cache");
				}

				return ArrayUtil.toArray(ret);
			}

			if(span != null)
			{
				span.setMessage("batch query parent");
			}

			StringBuilder queryParentValuesSQL = new StringBuilder(512);
			queryParentValuesSQL.append("SELECT ").append(selectFields)
					.append(" FROM ").append(this.parentConfig.getTable())
					.append(" WHERE ").append(SQLUtil.inSQL(childrenConfig.getParentField(), others.size()));

			long[] indexies = queryParentShardingIndexies(queryParentValuesSQL.toString(), others.toArray());

			// Misses are cached only when the query yields exactly one index, because with several
			// indexes the code cannot tell which value maps to which.
			if (indexies.length == 1)
			{
				long index = indexies[0];
				for (Object value : others)
				{
					indexPKStore.setCache(this.table, index, value);
				}
			}

			// Example: values 1,2,3 with 1 cached at index 0, and a query for 2,3 returning {4},
			// give {0,4}. With no hits, the query result is returned as is.
			if (ret.isEmpty())
			{
				return indexies;
			}

			for (long index : indexies)
			{
				ret.add(index);
			}
			return ArrayUtil.toArray(ret);
		}

		return doShardingIndex(filterTypes, values);
	}

	private long[] doShardingIndex(FilterType[] filterTypes, Object[] values)
	{
		// Only the first filter and the first value drive the cache lookups and the choice of SQL
		// operator.
		FilterType ft = filterTypes[0];
		Object value = values[0];
		ActionMetric am = MetricsCollector.getCurrent().actionMetric();
		Long ret = this.indexPKStore.getCache(am, this.table, value);
		if (ret != null)
		{
			return new long[] { ret };
		}

		// For a direct child, the value is resolved against the parent table through the store,
		// and a single result is cached under the parent table.
		if(this.firstLevelChildren)
		{
			ret = this.indexPKStore.getCache(am, this.parentConfig.getTable(), value);
			if (ret != null)
			{
				return new long[] { ret };
			}

			long[] indexies = this.indexPKStore.getOrQueryPKShardingIndex(am, this.parentConfig.getTable(), values);
			if (indexies.length == 1)
			{
				this.indexPKStore.setCache(this.parentConfig.getTable(), indexies[0], value);
			}

			return indexies;
		}

		ret = this.indexPKStore.getCache(am, this.parentConfig.getTable(), value);
		if (ret != null)
		{
			return new long[] { ret };
		}

		// Deeper children query the parent by its parent field, e.g. "SELECT fa FROM t_p WHERE fk
		// <op> ?", with the operator taken from getCP. The SQL is built once per filter-type list.
		String queryParentValuesSQL = this.queryParentValuesSQLMap.computeIfAbsent(
				Arrays.asList(filterTypes).toString(),
				(k) -> new StringBuilder(512)
						.append("SELECT ").append(selectFields)
						.append(" FROM ").append(this.parentConfig.getTable())
						.append(" WHERE ").append(childrenConfig.getParentField())
						.append(' ').append(ft.getCP())
						.append(" ?").toString());

		long[] indexies = queryParentShardingIndexies(queryParentValuesSQL, values);

		if (indexies.length == 1)
		{
			this.indexPKStore.setCache(this.table, indexies[0], value);
		}

		return indexies;
	}

	@Override
	public long[] shardingIndexBetweenAnd(Object v1, Object v2, boolean not)
	{
		String keys = FilterType.between_and.toString();
		// Skips the caches and always queries parent rows whose parent field lies between v1 and
		// v2.
		String queryParentValuesSQL = queryParentValuesSQLMap.computeIfAbsent(keys, (k) -> {
			StringBuilder sb = new StringBuilder(512);
			sb.append("SELECT ").append(selectFields)
					.append(" FROM ").append(parentConfig.getTable())
					.append(" WHERE ");
			sb.append(childrenConfig.getParentField())
					.append(" BETWEEN ? AND ?");

			return sb.toString();
		});

		return queryParentShardingIndexies(queryParentValuesSQL, new Object[] { v1, v2 });
	}

	private long[] queryParentShardingIndexies(String sql, Object[] params)
	{
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled())
		{
			mc.actionMetric().stat(new QueryParentSpan(sql, params));
		}

		// Each row adds one value per parent sharding field to a flat list, which is later cut
		// back into rows of cols values.
		int cols = parentConfig.getShardingFields().length;
		List<Object> mlist = new ArrayList<>();

		try (XDBManageContext xm = XDB.get().withManageContext()) {
			try (ResultSet rs = XDB.get().query(sql, params)) {
				while (rs.next()) {
					for (int i = 0; i < cols; i++) {
						mlist.add(rs.getObject(i + 1));
					}
				}
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}

		int size = mlist.size();
		if (size == 0)
		{
			return ArrayUtil.EMPTY_INDEXIES;
		}

		AbstractShardingStrategy ps = (AbstractShardingStrategy) parentConfig.getShardingStrategy();
		FilterType[] fts = FilterTypeUtil.getEqFilterTypes(cols);

		Set<Long> ret = new HashSet<>();
		// Example: cols 2 with rows (a1,b1),(a2,b2) gives the flat list a1,b1,a2,b2 and n = 2.
		// Each tuple goes through the parent strategy with all-eq filters, and the set merges
		// duplicate indexes.
		int n = size / cols;
		for (int i = 0; i < n; i++)
		{
			Object[] vs = new Object[cols];
			int m = i * cols;
			for (int j = 0; j < cols; j++)
			{
				vs[j] = mlist.get(m + j);
			}

			for (long index : ps.shardingIndex(fts, vs))
			{
				ret.add(index);
			}
		}
		return ArrayUtil.toArray(ret);
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType)
	{
		// between_and counts as explicit because shardingIndexBetweenAnd can resolve it through a
		// parent query.
		return FilterTypeUtil.isExplicit(filterType) || filterType == FilterType.between_and;
	}

    public static void sortTable(List<TableInfo> tis, final ShardingConfigProvider scp)
    {
    	// Orders tables by depth: no config is -1, root 0, child 1, grandchild 2; ties are broken
    	// by position. Example: a child at position 0 sorts after a root at position 3.
    	Collections.sort(tis, new Comparator<TableInfo>() {
			@Override
			public int compare(TableInfo t1, TableInfo t2)
			{
				int level1 = -1;
				int level2 = -1;

				ShardingConfig config1 = scp.getConfig(t1.getName());
				if (config1 != null)
				{
					level1++;
					while (config1 instanceof ChildrenTableConfig)
					{
						config1 = ((ChildrenTableConfig) config1).getParent();
						level1++;
					}

				}

				ShardingConfig config2 = scp.getConfig(t2.getName());
				if (config2 != null)
				{
					level2++;
					while (config2 instanceof ChildrenTableConfig)
					{
						config2 = ((ChildrenTableConfig) config2).getParent();
						level2++;
					}
				}

				int ret = level1 - level2;

				if(ret == 0)
				{
					ret = t1.getPosIndex() - t2.getPosIndex();
				}

				return ret;
			}
		});
    }

	@Override
	public String toString()
	{
		return this.table;
	}

	@Override
	public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall)
	{
		Iterator<ShardingDataMoveMeta> iter = dmList.iterator();

		// A direct child records each moved row's PK value against its new index; deeper children
		// record each key listed for the parent table in the move's child-table PK map.
		if(this.firstLevelChildren)
		{
			while (iter.hasNext())
			{
		    	ShardingDataMoveMeta dm = iter.next();
		    	shardingIndexEqCache.set(new Object[] { dm.getPKValue() }, dm.getToShardingIndex());
		    }
		}
		else
		{
			String parentTable = this.parentConfig.getTable();
			while (iter.hasNext())
			{
				ShardingDataMoveMeta dm = iter.next();
				long toShardingIndex = dm.getToShardingIndex();
				Object[] fks = dm.getChildTablePKMap().get(parentTable);
				if (fks != null)
				{
					for (Object fk : fks)
					{
						shardingIndexEqCache.set(new Object[] { fk }, toShardingIndex);
					}
				}
			}
		}

		// Passes the same move list to this table's own children so the whole subtree updates.
		for (ShardingConfig sc : this.config.getChildrenConfigMap().values())
		{
			sc.getShardingStrategy().onShardingDataMoveCommitted(dmList, receivedEventCall);
		}
	}
}

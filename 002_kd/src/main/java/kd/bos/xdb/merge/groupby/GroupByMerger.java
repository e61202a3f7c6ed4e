/*
 * Decides whether grouped shard results need merging at all. When statement info is given and
 * every sharded table has all of its sharding fields among the GROUP BY columns resolved to that
 * table, each group can come from only one shard, so the shard results are returned unchanged.
 * Otherwise the results are wrapped in a GroupByDataSetMergeSet, which groups and aggregates them.
 * The choice is recorded on the metrics span.
 */
package kd.bos.xdb.merge.groupby;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.merge.AbstractMerger;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

public final class GroupByMerger extends AbstractMerger<StreamMergeSet> {

	private final StatementInfo si;
	private final ShardingConfigProvider scp;
	private final boolean checkGroupByEffectiveShardingKey;

	public GroupByMerger(StreamMergeSet ms, SelectFeature sf) {
		// Passing null statement info turns the sharding-key check off, so this form always
		// merges.
		this(ms, sf, null, null);
	}

	public GroupByMerger(StreamMergeSet ms, SelectFeature sf, StatementInfo si,
			ShardingConfigProvider scp) {
		super(ms, sf);
		this.si = si;
		this.scp = scp;
		this.checkGroupByEffectiveShardingKey = si != null;
	}

	@Override
	public MergeSet merge(MergeFeatureSpan mspan) {
		// INFO 如果groupby语句包含有效分片键条件，将不会进行合并处理。
		if (checkGroupByEffectiveShardingKey && groupByEffectiveShardingKey()) {
			// Each group lies wholly in one shard here, so the concatenated shard results are
			// already final.
			mspan.setGroupByUseShardingResultDirectly();
			return ms;
		}
		mspan.addMergePath(GroupByDataSetMergeSet.class.getSimpleName());
		return new GroupByDataSetMergeSet(ms, sf.getGroupByInfo());
	}

	// 查询的group by字段是否包含分片键
	private boolean groupByEffectiveShardingKey() {
		Map<SQLExprTableSource, Set<String>> effectiveGroupFields = new HashMap<>();
		final List<GroupByInfo.GroupByItem> groupItems = sf.getGroupByInfo().getGroupByItems();
		boolean hasEffectiveGroupField = false;
		for (GroupByInfo.GroupByItem item : groupItems) {
			SQLExpr expr = item.getExpr();
			// Only columns resolved to a concrete table source count; columns from subqueries,
			// unresolved names and expressions are skipped.
			if (expr instanceof SQLIdentifierExpr) {
				SQLIdentifierExpr id = (SQLIdentifierExpr) expr;
				if (!(id.getResolvedOwnerObject() instanceof SQLExprTableSource)) {
					continue;
				}
				SQLExprTableSource ts = (SQLExprTableSource) id.getResolvedOwnerObject();
				Set<String> columnSet = effectiveGroupFields.computeIfAbsent(ts, ts2 -> new HashSet<>());
				// Names are lower-cased here, and the configured sharding fields are compared as
				// they stand against these lower-case names.
				columnSet.add(id.toString().toLowerCase());
				if (!hasEffectiveGroupField) {
					hasEffectiveGroupField = true;
				}
			} else if (expr instanceof SQLPropertyExpr) {
				SQLPropertyExpr p = (SQLPropertyExpr) expr;
				if (!(p.getResolvedOwnerObject() instanceof SQLExprTableSource)) {
					continue;
				}
				SQLExprTableSource ts = (SQLExprTableSource) p.getResolvedOwnerObject();
				Set<String> columnSet = effectiveGroupFields.computeIfAbsent(ts, ts2 -> new HashSet<>(16));
				columnSet.add(p.getName().toLowerCase());
				if (!hasEffectiveGroupField) {
					hasEffectiveGroupField = true;
				}
			}
		}
		// With no GROUP BY item resolved to a table there is nothing to match, so the rows are
		// merged.
		if (!hasEffectiveGroupField) {
			return false;
		}
		// Tables without sharding config are ignored. For example, GROUP BY t.a where t has
		// sharding fields a and b fails on b and merges.
		for (TableInfo ti : si.getTableInfos()) {
			ShardingConfig config = scp.getConfig(ti.getName());
			if (config != null) {
				Set<String> effectiveGroupFieldSet = effectiveGroupFields.get(ti.getSQLTableSource());
				if (effectiveGroupFieldSet == null) {
					return false;
				}
				for (String shardingField : config.getShardingFields()) {
					if (!effectiveGroupFieldSet.contains(shardingField)) {
						return false;
					}
				}
			}
		}
		// Reached only when every sharded table had all of its sharding fields grouped, or when
		// none of the tables had sharding config.
		return true;
	}
}

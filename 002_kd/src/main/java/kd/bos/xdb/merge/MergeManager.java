/*
 * Combines the result sets returned by several shards into one ResultSet. merge passes a single
 * result straight through. With several results it streams them together and, for select
 * statements, applies grouping, ordering, distinct and limit in doMerge. union first merges each
 * branch on its own through merge, then unions the branches and applies the root features. When
 * metrics are enabled, spans record the merge path and the elapsed time is stored.
 */
package kd.bos.xdb.merge;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.distinct.DistinctMerger;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.groupby.GroupByMerger;
import kd.bos.xdb.merge.limit.LimitMerger;
import kd.bos.xdb.merge.orderby.OrderByMerger;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.merge.union.UnionMerger;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.action.merge.MergeNoneSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class MergeManager {

	/**
	 * Each pair is merged separately with its shard's StatementInfo and SelectFeature. UnionMerger
	 * then concatenates the branches, and doMerge applies rootSF across the whole union. sf only
	 * feeds the metrics span.
	 */
	public static ResultSet union(ShardingConfigProvider scp, StatementInfo si, List<Pair<ShardingResult, ResultSet>> rss, SQLSelectStatement queryParentStmt, SelectFeature sf, SelectFeature rootSF, MetricsCollector mc) throws SQLException{
    	long ts = System.currentTimeMillis();
		MergeFeatureSpan mspan = null;
    	if(mc.isActionMetricEnabled()) {
    		mspan = new MergeFeatureSpan(sf);
    		mspan.addMergePath(UnionMerger.class.getSimpleName());
    		mc.actionMetric().stat(mspan);
    	}else {
    		// A blackHole span is used so merger code can report to mspan without checking whether
    		// metrics are on.
    		mspan = MergeFeatureSpan.blackHole();
    	}
    	MergeSet ms = new UnionMerger(rss, pair -> {
			ShardingResult sr = pair.getKey();
	    	StatementInfo subSI = sr.getStatementInfo();
	    	return merge(scp, subSI, null, new ResultSet[] {pair.getValue()}, sr.getSelectFeature(), mc);
		}).merge(mspan);
		// si is null here, so GroupByMerger gets no statement info for the union level.
		ms = doMerge(ms, scp, null, rootSF, mspan);
		if(mc.isPerformanceMetricEnabled()) {
			mc.performanceMetric().setMergeSpent(System.currentTimeMillis() - ts);
		}
		// The union is not wrapped in WrapCloseResultSet again. Each branch already got that
		// wrapper from merge.
		return new MergedResultSet(ms, ms.getMetaData());
	}
	
	public static ResultSet merge(ShardingConfigProvider scp, StatementInfo si, AutoCloseable onClose, ResultSet[] rss, SelectFeature sf, MetricsCollector mc) throws SQLException{
    	long ts = System.currentTimeMillis();
    	ResultSet rs;
		// With one shard nothing is merged. A limit only wraps the result in SkipResultSet with
		// the feature's offset; for offset 10 the first 10 rows are passed over.
		if(rss.length == 1){
			if(mc.isPerformanceMetricEnabled() && mc.sqlFeature().isSharding()) {
				mc.actionMetric().stat(MergeNoneSpan.INSTANCE);
			}
			rs = rss[0];
			if(sf != null && sf.hasLimit()) {
				rs = new SkipResultSet(rs, sf.getOffset());
			}
		}else {
			MergeSet ms = new StreamMergeSet(rss);
			// A null si or a non-select statement just streams rows from all shards without
			// feature merging.
			if(si != null && si.getStatementType() == StatementType.select) {
				MergeFeatureSpan mspan = null;
		    	if(mc.isPerformanceMetricEnabled()) {
		    		mspan = new MergeFeatureSpan(sf);
		    		mspan.addMergePath(StreamMergeSet.class.getSimpleName());
		    		mc.actionMetric().stat(mspan);
		    	}else {
		    		mspan = MergeFeatureSpan.blackHole();
		    	}
				ms = doMerge(ms, scp, si, sf, mspan);
			}else {
				if(mc.isPerformanceMetricEnabled()) {
					mc.actionMetric().stat(MergeNoneSpan.INSTANCE);
				}
			}
			rs = new MergedResultSet(ms, ms.getMetaData());
		}
		if(mc.isPerformanceMetricEnabled()) {
			mc.performanceMetric().setMergeSpent(System.currentTimeMillis() - ts);
		}
		// wrapCloseResultSet declares Exception, so a non-SQL failure is wrapped in a new
		// SQLException.
		try {
			return wrapCloseResultSet(rs, onClose);
		}catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw new SQLException(e);
		}
	}
	
	/**
	 * The order matters. Grouping runs first so ORDER BY sorts aggregated rows. Distinct follows
	 * ordering, and limit runs last so it counts final rows; GROUP BY with LIMIT 5 yields 5
	 * groups. Grouping casts ms to StreamMergeSet, so when grouping applies the input must be one.
	 */
	private static MergeSet doMerge(MergeSet ms, ShardingConfigProvider scp, StatementInfo si, SelectFeature sf, MergeFeatureSpan mspan) {
    	if(sf.hasGroupBy()) {
    		ms = new GroupByMerger((StreamMergeSet) ms, sf, si, scp).merge(mspan);
    	}else {
    		//aggregates without group by: the whole select list forms a single group
    		if(sf.hasAggregate()) {
    			// sf is changed in place, so the added group-by info stays on the caller's
    			// SelectFeature.
    			sf.setGroupByInfo(new GroupByInfo(sf.getSelectItems()));
    			ms = new GroupByMerger((StreamMergeSet) ms, sf, si, scp).merge(mspan);
    		}
    	}
    	if(sf.hasOrderBy()) {
    		ms = new OrderByMerger(ms, sf).merge(mspan);
    	}
    	if(sf.hasDistinct()) {
    		ms = new DistinctMerger(ms, sf).merge(mspan);
    	}
    	if(sf.hasLimit()) {
    		ms = new LimitMerger(ms, sf).merge(mspan);
    	}
    	return ms;
    }
    
    private static ResultSet wrapCloseResultSet(ResultSet rs, AutoCloseable onClose) throws Exception {
		return new WrapCloseResultSet(rs, onClose);
	}
	
	/**
	 * Compares each item's lowercased expression text with name exactly as given, so name must
	 * already be lowercase. For items "ID" and "Name" with name "name" it returns 1. It returns
	 * null rather than -1 when nothing matches.
	 */
	public static Integer findSelectItemIndexByName(List<SQLSelectItem> selectItems, String name) {
        int k = 0;
        for (SQLSelectItem item : selectItems) {
            String selectName = item.getExpr().toString().toLowerCase();
            if (selectName.equals(name)) {
                return k;
            }
            k++;
        }
        return null;
    }
	
}

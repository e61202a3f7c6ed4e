/*
 * Writes sharded-query samples that carry a call stack to database tables, in one of two modes
 * chosen by configuration. In plain mode each sample becomes its own detail row. In distinct mode
 * the stack is first trimmed. A cache maps SQL text to the trimmed stacks it already knows, and it
 * decides whether to insert a new summary row or increment the hit counter of an existing one.
 * That cache is preloaded from the summary table when the singleton is built. Each write opens its
 * own external scope, and any failure is only logged.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.util.LRUCacheMap;
import kd.bos.xdb.util.LRUCacheSet;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.alarm.stack.MetricStack;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 将metricStack输出到单据
 */
class BosBillAlarm implements Alarm,XDBLogable {

	/**
	 * Keyed by SQL text; each value is a set of trimmed stacks already written to the summary
	 * table. The sizes passed are 500 for the map and 20 for each set.
	 */
	private  final static Map<String, Set<MetricStack>>  cacheMap = Collections.synchronizedMap(new LRUCacheMap<>(500));

	private static final String insertSql = KSQL.dialect(
			NoShardingHint.genNoShardingSQL("insert into t_cbs_shard_metric(fid,fbillnumber,ftraceid,fstack,fcreatetime,fmetricstype) values (?,?,?,?,?,?)"));

	private static final String querySql = KSQL.dialect(
			NoShardingHint.genNoShardingSQL("select fsql,fmainstack from t_cbs_shard_metric_main"));

	private static final String  insertMainSql = KSQL.dialect(
			NoShardingHint.genNoShardingSQL("insert into t_cbs_shard_metric_main(fid,fbillnumber,fsql,fmetricflag,fmetricstype," +
					"fmainstack,fstack,ftimes,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?)"));

	private static final String  updateMainSql = KSQL.dialect(
			NoShardingHint.genNoShardingSQL("update t_cbs_shard_metric_main set ftimes = ftimes+1,fmodifytime=? " +
					"where fsql = ? and fmainstack=?"));

	/**
	 * Created eagerly when the class loads, so the constructor's cache preload runs once.
	 */
	static BosBillAlarm INSTANCE = new BosBillAlarm();

	private BosBillAlarm() {
		// The preload matters only in distinct mode, because plain mode never reads the cache.
		if(XpmConfig.isAlarmDistinctSqlMetric()){
			init();
		}
	}

	@Override
	public void alarm(final Metrics metrics) {
		if (metrics instanceof QueryMetrics) {
			QueryMetrics m = (QueryMetrics) metrics;
			// Only sharded queries with performance metrics enabled are reported, and samples
			// without a call stack are dropped below.
			if (!m.isPerformanceMetricEnabled() || !m.getSQLFeature().isSharding()) {
				return;
			}
			PerformanceMetric pm = m.getPerformanceMetric();
			String callStack = pm.getCallStack();
			if(callStack == null){
				return;
			}
			long id = IDUtil.id();
			// The full text stored per sample is the prefix, then the metrics' string form, then a
			// newline and the stack.
			String stack = logPrefix + metrics + '\n' + callStack;
			String billNumber = pm.getBillNumber();
			String traceId = m.getSQLFeature().getTraceId();
			if(!XpmConfig.isAlarmDistinctSqlMetric()) {
				//将每一条调用栈存入sql
				try (XDBExternal xe = XDBExternal.requiresNew("alarm")) {
					// Plain mode writes one detail row per sample. Every exception is caught and
					// logged, so reporting cannot fail the caller.
					xe.execute("sys", insertSql, id, billNumber, traceId, stack, new Date(), "0");
				}catch (Exception e){
					log.error("BosBillAlarm insert error:" + e.getMessage(),e);
				}
			}else {
				String mSql = m.getSQLFeature().getSql();
				// Distinct mode needs the SQL text as the cache key, so samples without it are
				// skipped.
				if(Objects.isNull(mSql)){
					return;
				}
				MetricFlagEnum metricFlag = pm.getMetricFlag();
				// Trims the stack to the frames between the markers, so identical call paths
				// compare equal even when the metrics text in front of them differs.
				MetricStack metricStack = new MetricStack(mSql, stack, false);
				Set<MetricStack> metricStacks = cacheMap.get(mSql);
				// A known pair of SQL and trimmed stack adds one to ftimes on the matching summary
				// row. Anything else inserts a new row with ftimes set to 1.
				if(metricStacks != null && metricStacks.contains(metricStack)){
					//更新
					try (XDBExternal xe = XDBExternal.requiresNew("alarm")) {
						xe.execute("sys", updateMainSql, new Date(), metricStack.getSql(), metricStack.getMainStack());
					}catch (Exception e){
						log.error("BosBillAlarm update error:" + e.getMessage(),e);
					}
				}else {
					//插入
					try (XDBExternal xe = XDBExternal.requiresNew("alarm")) {
						xe.execute("sys", insertMainSql,id,billNumber,mSql, metricFlag.getMetricFlag(), "0", metricStack.getMainStack(),stack, 1,new Date(),new Date());
					}catch (Exception e){
						log.error("BosBillAlarm insert error:" + e.getMessage(),e);
					}
				}
				// Recorded after the write attempt, so the next identical sample takes the update
				// path.
				cacheMap.computeIfAbsent(mSql,(k) -> new LRUCacheSet<>(20)).add(metricStack);
			}
		}
	}

	private  void  init(){
		try (XDBExternal xe = XDBExternal.requiresNew("alarm")) {
			xe.query("sys", querySql,null,rs -> {
				try {
					while (rs.next()){
						String sql = rs.getString("fsql");
						String mainStack = rs.getString("fmainstack");
						// Each existing summary row seeds the cache with its stored trimmed stack,
						// using the constructor that keeps the stack unchanged.
						cacheMap.computeIfAbsent(sql,(k) -> new LRUCacheSet<>(20)).add(new MetricStack(sql, mainStack));
					}
				} catch (SQLException e) {
					log.error("BosBillAlarm init cacheMap error:" + e.getMessage(),e);
				}
			});
		}catch (Exception e){
			log.error("BosBillAlarm query metricStack error:" + e.getMessage(),e);
		}
	}
}

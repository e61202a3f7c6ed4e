/*
 * Gathers per-thread SQL metrics as a tree of collectors. getCurrent creates a thread's root, and
 * createCollector or subCollector add children that take the current slot and share the root's id
 * sequence, trace id and SQL list. Each collector holds a SQLFeature plus action and performance
 * metrics, which are created when XPM is enabled, inherited from the parent, or switched on later
 * by feature hints. Closing the root clears the thread state, stamps total time, exports the
 * sharding collectors and notifies listeners; closing any other collector returns at once.
 */
package kd.bos.xdb.xpm.metrics.collector;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.feature.IgnoredSQLFeature;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.listener.MetricsListenerContext;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public final class MetricsCollector
        implements
            AutoCloseable {

    /**
     * Package-visible so that UnitTestMetrics can force it on; a child copies it from its parent
     * at construction.
     */
    boolean xpmEnabled;
    private long beginTime;
    /**
     * Shared by reference between a root and all of its descendants, so ids are unique within one
     * tree, starting at 0 for the root.
     */
    private AtomicInteger idSeq;
    private final SQLFeature sqlFeature;
    /**
     * Only the root creates this list; children reuse the root's instance, or its absence, so
     * every collector in a tree appends to the same list.
     */
    private List<String> allSQL;
    private ActionMetric actionMetric;
    private PerformanceMetric performanceMetric;

    private MetricsCollector(MetricsCollector parent) {
        if (XDBConfig.isXDBEnabled()) {
            int parentId, level;
            String traceId;

            // A root reuses the thread's trace id, or creates and installs one, so its children
            // inherit a non-empty trace id.
            if (parent == null) {
                parentId = SQLFeature.NONE_PARENT_ID;
                idSeq = new AtomicInteger();
                traceId = TraceIdUtil.getCurrentTraceIdString();
                if (traceId == null || traceId.isEmpty()) {
                    traceId = TraceIdUtil.createTraceIdString();
                    TraceIdUtil.setCurrentTraceId(traceId);
                }
                xpmEnabled = XpmConfig.isEnabled();
                if (xpmEnabled) {
                    allSQL = new LinkedList<String>();
                }
                level = 0;
            } else {
                parentId = parent.sqlFeature.getId();
                idSeq = parent.idSeq;
                // A parent built while XDB was disabled has no sequence, so in that case the child
                // starts a fresh one.
                if (idSeq == null) {
                    idSeq = new AtomicInteger();
                }
                allSQL = parent.allSQL;
                traceId = parent.sqlFeature.getTraceId();
                xpmEnabled = parent.xpmEnabled;
                level = parent.sqlFeature.getLevel() + 1;
            }
            beginTime = System.currentTimeMillis();
            // The id is taken before the increment, e.g. root 0, then first child 1. The hint
            // setters create the matching metric lazily, and an action hint also lets a root start
            // its SQL list.
            sqlFeature = new SQLFeature(idSeq.getAndIncrement(), parentId, traceId, level) {
                @Override
                public void setWithActionMetricHint(boolean withActionMetricHint) {
                    super.setWithActionMetricHint(withActionMetricHint);
                    if (withActionMetricHint && MetricsCollector.this.actionMetric == null) {
                        MetricsCollector.this.actionMetric = new ActionMetric();
                        MetricsCollector.this.ensureCreateAllSQL();
                    }
                }

                @Override
                public void setWithPerformanceMetricHint(boolean withPerformanceMetricHint) {
                    super.setWithPerformanceMetricHint(withPerformanceMetricHint);
                    if (withPerformanceMetricHint && MetricsCollector.this.performanceMetric == null) {
                        MetricsCollector.this.performanceMetric = new PerformanceMetric();
                    }
                }
            };
            // A metric is on when XPM is enabled or the parent already has the same metric, so a
            // metric enabled by hint carries on to children created later.
            if (xpmEnabled || parent != null && parent.actionMetric != null) {
                actionMetric = new ActionMetric();
                ensureCreateAllSQL();
            }
            if (xpmEnabled || parent != null && parent.performanceMetric != null) {
                performanceMetric = new PerformanceMetric();
            }
        } else {
            // Leaves idSeq, allSQL and both metrics null, so both enabled checks return false.
            sqlFeature = IgnoredSQLFeature.INSTANCE;
        }
    }

    private void ensureCreateAllSQL() {
        // Children never create the list, because they must share the root's.
        if (allSQL == null && sqlFeature.getParentId() == SQLFeature.NONE_PARENT_ID) {
            allSQL = new LinkedList<String>();
        }
    }

    /**
     * Returns a handle whose close adds the time since this call to the execute spent. Without a
     * performance metric it returns the no-op empty handle.
     */
    public StatTimeStamp collectExecuteSpent() {
        if (isPerformanceMetricEnabled()) {
            final long ts = System.currentTimeMillis();
            return () -> performanceMetric.setExecuteSpent(performanceMetric.getExecuteSpent()
                    + System.currentTimeMillis() - ts);
        }
        return StatTimeStamp.empty;
    }

    /**
     * Works like collectExecuteSpent but locks the metric while adding, so handles closed on
     * several threads do not overwrite each other's sums.
     */
    public StatTimeStamp collectExecuteSpentSync() {
        if (isPerformanceMetricEnabled()) {
            final long ts = System.currentTimeMillis();
            return () -> {
                synchronized (performanceMetric) {
                    performanceMetric.setExecuteSpent(performanceMetric.getExecuteSpent() + System.currentTimeMillis()
                            - ts);
                }
            };
        }
        return StatTimeStamp.empty;
    }

	public boolean isActionMetricEnabled() {
		return actionMetric != null;
	}

	public boolean isPerformanceMetricEnabled() {
		return performanceMetric != null;
	}

	public SQLFeature sqlFeature() {
		return sqlFeature;
	}

	public ActionMetric actionMetric() {
		return actionMetric;
	}

	public PerformanceMetric performanceMetric() {
		return performanceMetric;
	}

	public List<String> getAllSQL() {
		// Callers get a read-only view of the list, or an empty list when none exists.
		return allSQL == null ? Collections.emptyList() : Collections.unmodifiableList(allSQL);
	}

	public void collectSQL(String sql) {
		if (allSQL != null) {
			// Each entry is a '#id/parentId' header followed by the SQL, both indented by one tab
			// per level, with every inner line break re-indented. E.g. level 1, id 2, parent 0
			// gives "\t#2/0\n\tselect ...".
			StringBuilder sb = new StringBuilder(sql.length() + 20);
			int level = sqlFeature.getLevel();
			for (int i = 0; i < level; ++i) {
				sb.append('\t');
			}
			String indent = sb.toString();
			sb.append('#').append(sqlFeature.getId()).append('/').append(sqlFeature.getParentId());
			sb.append('\n').append(indent).append(sql.replaceAll("\n", "\n" + indent));
			allSQL.add(sb.toString());
		}
	}

	public Metrics exportMetrics() {
		return new QueryMetrics(sqlFeature, performanceMetric);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(2048);
		sb.append(sqlFeature);
		if (performanceMetric != null) {
			sb.append("\n").append(performanceMetric);
		}
		if (actionMetric != null) {
			sb.append("\n").append(actionMetric);
		}
		return sb.toString();
	}

	public MetricsCollector subCollector() {
		// Unlike createCollector, this always uses this collector as the parent rather than the
		// thread's current one, then makes the child current.
		MetricsCollector mc = new MetricsCollector(this);
		thAll.get().add(mc);
		thCur.set(mc);
		return mc;
	}

	@Override
	public void close() {
		LinkedList<MetricsCollector> list = thAll.get();
		// Only the root, which heads the thread list, finishes the tree. Closing a child leaves
		// both the thread list and the current slot unchanged.
		if (list.getFirst() != this) {
			return;
		}
		// The thread state is cleared before exporting, so the next getCurrent on this thread
		// starts a new tree.
		thAll.remove();
		thCur.remove();

		// Export runs when XPM was enabled for this tree or is enabled now, or when the root has
		// either metric.
		if (xpmEnabled
				|| XpmConfig.isEnabled()
				|| (!list.isEmpty() && (list.getFirst().isActionMetricEnabled() || list.getFirst().isPerformanceMetricEnabled()))) {
			// One timestamp serves every collector, so all total spent values are measured to the
			// same end point.
			long now = System.currentTimeMillis();
			for (MetricsCollector mc : list) {
				if (mc.isPerformanceMetricEnabled()) {
					mc.performanceMetric.setTotalSpent(now - mc.beginTime);
				}
				// Every collector gets its total spent set, but only sharding collectors are
				// exported.
				if (!mc.sqlFeature().isSharding()) {
					continue;
				}
				if (mc.isActionMetricEnabled()) {
					ExporterService.exportMetrics(mc.sqlFeature);
				}
				if (mc.isPerformanceMetricEnabled()) {
					// When the total is over the alarm limit, the call stack is logged and the
					// flag set before the export, so the exported metrics carry the flag.
					if (mc.performanceMetric.getTotalSpent() > XpmConfig.getAlarmTotalSpent()) {
						mc.performanceMetric.logCallStack("TotalSpent over limit (" + mc.performanceMetric.getTotalSpent() + ">" + XpmConfig.getAlarmTotalSpent() + "ms)");
						mc.performanceMetric.setMetricFlag(MetricFlagEnum.totalSpentOverLimit);
					}
					ExporterService.exportMetrics(mc.exportMetrics());
				}
				if (mc.isActionMetricEnabled()) {
					ExporterService.exportMetrics(mc.actionMetric);
				}
			}
			MetricsListenerContext ctx = MetricsListenerContext.get();
			if (ctx != null || MetricsListenerContext.getGlobalMetricsListener() != null) {
				// Listeners receive the root's SQL list and every collector of the tree in
				// creation order, root first.
				MetricsCollector mcs[] = list.toArray(new MetricsCollector[list.size()]);
				if (ctx != null) {
					ctx.getMetricsListener().onExecuted(mcs[0].getAllSQL(), mcs);
				}
				if (MetricsListenerContext.getGlobalMetricsListener() != null) {
					MetricsListenerContext.getGlobalMetricsListener().onExecuted(mcs[0].getAllSQL(), mcs);
				}
			}
		}
	}

	/**
	 * Per thread, thAll holds the tree in creation order with the root first, and thCur holds the
	 * collector that new children attach to.
	 */
	private static ThreadLocal<LinkedList<MetricsCollector>> thAll = ThreadLocals.create();
	private static ThreadLocal<MetricsCollector> thCur = ThreadLocals.create();

	/**
	 * With no current collector, this returns the root from getCurrent instead of creating a
	 * child.
	 */
	public static MetricsCollector createCollector() {
		MetricsCollector parent = thCur.get();
		if (parent == null) {
			return getCurrent();
		}
		MetricsCollector mc = new MetricsCollector(parent);
		thAll.get().add(mc);
		thCur.set(mc);
		return mc;
	}

	public static MetricsCollector getCurrent() {
		MetricsCollector mc = thCur.get();
		if (mc == null) {
			mc = new MetricsCollector(null);
			thCur.set(mc);
			LinkedList<MetricsCollector> list = new LinkedList<>();
			list.add(mc);
			thAll.set(list);
		}
		return mc;
	}

	/**
	 * Replaces only the current slot and leaves the thread list as it is, so the tree still ends
	 * only when the root is closed.
	 */
	public static void setCurrent(MetricsCollector cur) {
		thCur.set(cur);
	}

}

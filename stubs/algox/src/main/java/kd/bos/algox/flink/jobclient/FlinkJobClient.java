/* Stand-in for the AlgoX cluster host (a Flink-style master and workers the tree does not hold): runs a job plan in this JVM through the project's own operators. */
package kd.bos.algox.flink.jobclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobProgressListener;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.AddFieldsDataSetX;
import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.DistinctDataSetX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.core.FlatMapDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.core.JoinSelectedField;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.core.PartitionByHashDataSetX;
import kd.bos.algox.core.RemoveFieldsDataSetX;
import kd.bos.algox.core.SelectDataSetX;
import kd.bos.algox.core.SortGlobalDataSetX;
import kd.bos.algox.core.TopDataSetX;
import kd.bos.algox.core.UnionDataSetX;
import kd.bos.algox.jobclient.JobClient;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Stand-in for the AlgoX cluster's job client (a Flink master and its workers, not in this tree).
 * It runs a committed job plan in this JVM, one sink after another, through the algo engine's own
 * operators, and reports the job to the progress listeners and the job monitor.
 */
public class FlinkJobClient implements JobClient {

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "algox-local-job");
		t.setDaemon(true);
		return t;
	});

	private final Map<String, Integer> progress = new ConcurrentHashMap<>();

	/**
	 * In this stub commitTimeout is ignored and the job goes to a local thread at once, so the
	 * declared CommitTimeoutException is never thrown; only runningTimeout bounds the wait, and
	 * when it runs out the worker thread is interrupted.
	 */
	@Override
	public void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		String jobId = newJob(context);
		Future<?> f = executor.submit(ThreadLifeCycleManager.wrapRunnable(() -> run(jobId, context)));
		try {
			f.get(runningTimeout, timeUnit);
		} catch (TimeoutException e) {
			f.cancel(true);
			throw new RunningTimeoutException("Job %s running timeout.", jobId);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			throw cause instanceof AlgoXException ? (AlgoXException) cause : new AlgoXException("Job " + jobId + " failed.", cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AlgoXException("Job " + jobId + " interrupted.", e);
		}
	}

	/**
	 * This stub's asyncCommit ignores both timeouts and the time unit, so the job runs with no
	 * time limit and its end shows only through the callback and getJobProgress.
	 */
	@Override
	public String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit,
			AlgoXCallBack callBack) {
		String jobId = newJob(context);
		executor.submit(ThreadLifeCycleManager.wrapRunnable(() -> {
			try {
				run(jobId, context);
				if (callBack != null) {
					callBack.onFinished();
				}
			} catch (Exception e) {
				if (callBack != null) {
					callBack.onFailed(e);
				}
			}
		}));
		return jobId;
	}

	@Override
	public int getJobProgress(String jobId) {
		Integer p = progress.get(jobId);
		return p == null ? -1 : p;
	}

	@Override
	public boolean checkJobExists(String jobId) {
		return progress.containsKey(jobId);
	}

	private String newJob(JobContext context) {
		if (context.getDataSinks().isEmpty()) {
			throw new AlgoXException("Job has no output.");
		}
		String jobId = UUID.randomUUID().toString();
		progress.put(jobId, 0);
		Map<String, Object> origin = new HashMap<>();
		origin.put("jobName", context.getJobName());
		origin.put("title", context.getTitle());
		origin.put("region", context.getRegion());
		origin.put("parallelism", context.getParallelism());
		AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(jobId, origin);
		return jobId;
	}

	private void run(String jobId, JobContext context) {
		JobProgressListener.start(jobId, context.getTitle(), context.getRegion());
		Algo algo = Algo.create("algox-local-" + jobId);
		try {
			List<DataSinkX> sinks = context.getDataSinks();
			for (int i = 0; i < sinks.size(); i++) {
				DataSinkX sink = sinks.get(i);
				write(build(algo, sink.getSource()), sink.getOutput());
				progress.put(jobId, (i + 1) * 100 / sinks.size());
			}
			JobProgressListener.finished(jobId, context.getTitle(), context.getRegion());
		} catch (RuntimeException e) {
			JobProgressListener.failed(jobId, context.getTitle(), context.getRegion());
			throw e;
		} finally {
			Algo.closeAllDataSet();
		}
	}

	private static void write(DataSet ds, Output output) {
		if (!(output instanceof CustomizedOutput)) {
			throw new AlgoXException("Output not supported by the local job runner: " + output.getClass().getName());
		}
		CustomizedOutput out = (CustomizedOutput) output;
		out.open();
		try {
			while (ds.hasNext()) {
				out.write(values(ds.next()));
			}
		} finally {
			out.close();
		}
	}

	private static Object[] values(Row row) {
		return ((AbstractRow) row).values();
	}

	private DataSet build(Algo algo, DataSetX x) {
		if (x instanceof DataSourceX) {
			DataSet result = null;
			for (Input input : ((DataSourceX) x).getInputs()) {
				if (!(input instanceof CustomizedInput)) {
					throw new AlgoXException("Input not supported by the local job runner: " + input.getClass().getName());
				}
				DataSet ds = algo.createDataSet(((CustomizedInput) input).createIterator(), input.getRowMeta());
				result = result == null ? ds : result.union(ds);
			}
			return result;
		}
		if (x instanceof JoinDataSetX) {
			return join(algo, (JoinDataSetX) x);
		}
		AbstractDataSetX node = (AbstractDataSetX) x;
		if (x instanceof UnionDataSetX) {
			return build(algo, node.getSources().get(0)).union(build(algo, node.getSources().get(1)));
		}
		DataSet in = build(algo, node.getSource());
		if (x instanceof SelectDataSetX) {
			return in.select(((SelectDataSetX) x).getFields());
		}
		if (x instanceof FilterDataSetX) {
			FilterDataSetX f = (FilterDataSetX) x;
			if (f.getFunc() != null) {
				List<Object[]> rows = new ArrayList<>();
				RowMeta meta = in.getRowMeta();
				while (in.hasNext()) {
					Object[] v = values(in.next());
					if (f.getFunc().test(new RowX(v))) {
						rows.add(v);
					}
				}
				return algo.createDataSet(rows, meta);
			}
			return in.filter(f.getExpr(), f.getParams());
		}
		if (x instanceof SortGlobalDataSetX) {
			SortGlobalDataSetX s = (SortGlobalDataSetX) x;
			String[] orders = new String[s.getFields().length];
			for (int i = 0; i < orders.length; i++) {
				orders[i] = s.getFields()[i] + (s.getDesces()[i] ? " desc" : "");
			}
			return in.orderBy(orders);
		}
		if (x instanceof TopDataSetX) {
			return in.top(((TopDataSetX) x).getN());
		}
		if (x instanceof DistinctDataSetX) {
			String[] fields = ((DistinctDataSetX) x).getFields();
			return (fields == null || fields.length == 0 ? in : in.select(fields)).distinct();
		}
		// The stub runs each plan on one thread, so hash partitioning passes rows through
		// unchanged here, while on a cluster it spreads them across parallel workers by key hash.
		if (x instanceof PartitionByHashDataSetX) {
			return in;
		}
		if (x instanceof RemoveFieldsDataSetX) {
			return in.removeFields(((RemoveFieldsDataSetX) x).getRemoveFields());
		}
		if (x instanceof AddFieldsDataSetX) {
			AddFieldsDataSetX a = (AddFieldsDataSetX) x;
			List<Object[]> rows = new ArrayList<>();
			int n = in.getRowMeta().getFieldCount();
			while (in.hasNext()) {
				Object[] v = Arrays.copyOf(values(in.next()), n + a.getValues().length);
				System.arraycopy(a.getValues(), 0, v, n, a.getValues().length);
				rows.add(v);
			}
			return algo.createDataSet(rows, x.getRowMeta());
		}
		if (x instanceof MapDataSetX) {
			List<Object[]> rows = new ArrayList<>();
			while (in.hasNext()) {
				RowX r = ((MapDataSetX) x).getFunc().map(new RowX(values(in.next())));
				if (r != null) {
					rows.add(r.values());
				}
			}
			return algo.createDataSet(rows, x.getRowMeta());
		}
		if (x instanceof FlatMapDataSetX) {
			List<Object[]> rows = new ArrayList<>();
			while (in.hasNext()) {
				((FlatMapDataSetX) x).getFunc().flatMap(new RowX(values(in.next())), r -> rows.add(r.values()));
			}
			return algo.createDataSet(rows, x.getRowMeta());
		}
		if (x instanceof AggregatorDataSetX) {
			AggregatorDataSetX a = (AggregatorDataSetX) x;
			String[] groups = a.getGroupBy() == null ? new String[0] : a.getGroupBy().getFields();
			GroupbyDataSet g = groups.length == 0 ? in.groupBy() : in.groupBy(groups);
			for (AggField f : a.getAggFieldList()) {
				String alias = f.alias == null ? f.field : f.alias;
				switch (f.func) {
				case AggregatorDataSetX.SUM:
					g = g.sum(f.field, alias);
					break;
				case AggregatorDataSetX.MAX:
					g = g.max(f.field, alias);
					break;
				case AggregatorDataSetX.MIN:
					g = g.min(f.field, alias);
					break;
				case AggregatorDataSetX.COUNT:
					g = g.count(alias);
					break;
				default:
					throw new AlgoXException("Unknown aggregate " + f.func);
				}
			}
			return g.finish();
		}
		if (x instanceof GroupReduceDataSetX) {
			return reduceGroup(algo, in, (GroupReduceDataSetX) x);
		}
		throw new AlgoXException("Plan node not supported by the local job runner: " + x.getClass().getSimpleName());
	}

	private DataSet reduceGroup(Algo algo, DataSet in, GroupReduceDataSetX x) {
		String[] fields = x.getGroupBy() == null ? new String[0] : x.getGroupBy().getFields();
		RowMeta meta = in.getRowMeta();
		int[] keys = new int[fields.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = meta.getFieldIndex(fields[i]);
		}
		DataSet sorted = fields.length == 0 ? in : in.orderBy(fields);
		List<Object[]> out = new ArrayList<>();
		List<RowX> group = new ArrayList<>();
		Object[] last = null;
		while (sorted.hasNext()) {
			Object[] v = values(sorted.next());
			if (last != null && !sameKey(last, v, keys)) {
				x.getFunc().reduce(group, r -> out.add(r.values()));
				group = new ArrayList<>();
			}
			group.add(new RowX(v));
			last = v;
		}
		if (!group.isEmpty()) {
			x.getFunc().reduce(group, r -> out.add(r.values()));
		}
		return algo.createDataSet(out, x.getRowMeta());
	}

	private static boolean sameKey(Object[] a, Object[] b, int[] keys) {
		for (int k : keys) {
			if (a[k] == null ? b[k] != null : !a[k].equals(b[k])) {
				return false;
			}
		}
		return true;
	}

	private DataSet join(Algo algo, JoinDataSetX x) {
		if (x.getFunc() != null) {
			throw new AlgoXException("Join functions are not supported by the local job runner.");
		}
		DataSet left = build(algo, x.getSources().get(0));
		DataSet right = build(algo, x.getSources().get(1));
		JoinDataSet join = left.join(right, x.getJoinType());
		for (Tuple2<String, String> on : x.getOnList()) {
			join = join.on(on.t1, on.t2);
		}
		List<String> l = new ArrayList<>();
		List<String> r = new ArrayList<>();
		List<String> order = new ArrayList<>();
		if (x.getSelectFields().isEmpty()) {
			l.addAll(Arrays.asList(left.getRowMeta().getFieldNames()));
			r.addAll(Arrays.asList(right.getRowMeta().getFieldNames()));
		} else {
			for (JoinSelectedField f : x.getSelectFields()) {
				(f.left ? l : r).add(f.name + " as " + f.alias);
				order.add(f.alias);
			}
		}
		DataSet result = join.select(l.toArray(new String[0]), r.toArray(new String[0])).finish();
		return order.isEmpty() ? result : result.select(order.toArray(new String[0]));
	}
}

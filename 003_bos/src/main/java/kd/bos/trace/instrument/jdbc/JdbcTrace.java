/*
 * Records each JDBC statement as a trace span and a local memory span, times it, and feeds
 * slow-SQL logs and topology tags. The calls come in pairs: executeBefore opens both spans and
 * starts a timer, and executeAfter closes them and stops the timer. Between those steps,
 * executeAfter runs the slow-log check and tags the database's host and port while the trace span
 * is still current. The timer context passes from one call to the other through ThreadTruck. The
 * last statement per thread is kept so repeats can be marked in the slow log.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.govern.GovernConfigs;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.Gauger;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ShardingStats;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.util.JmxUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.hint.SQLHintUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC调用链跟踪
 */
public class JdbcTrace {

	private static final Pattern PATTERN_DB_URL = Pattern.compile("([@|/])([\\w-]{1,63}(\\.)?){1,12}:(\\d+)");
	
	/**
	 * Holds parsed host:port results by URL, so the regex runs once for each distinct URL.
	 */
	private static Map<String, String> urlMap = new ConcurrentHashMap<>(8);

	private static Logger logger = LoggerFactory.getLogger(JdbcTrace.class);

	private static Timer timer = MetricSystem.timer("kd.metrics.sql.execute");

	private static String contextKey = "jdbc.timer.context";

	private static Meter second1 = MetricSystem.meter("kd.metrics.sql.execute.slow1second");

	private static Meter second5 = MetricSystem.meter("kd.metrics.sql.execute.slow5second");

	private static Meter second10 = MetricSystem.meter("kd.metrics.sql.execute.slow10second");

	private static Meter second30 = MetricSystem.meter("kd.metrics.sql.execute.slow30second");

	private static Meter second60 = MetricSystem.meter("kd.metrics.sql.execute.slow60second");

	static {
		// These gauges read the Mean and Max of the SQL timer back through JMX, and report 0 while
		// that attribute is null.
		MetricSystem.gauge("kd.metrics.sql.execute.mean", () -> {
			Gauger<Object> metricsObj = new Gauger<Object>();
			metricsObj.setValueSupplier(() -> {
				Object mean = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Mean");
				return mean == null ? 0 : mean;
			});
			return metricsObj;
		});
		MetricSystem.gauge("kd.metrics.sql.execute.Max", () -> {
			Gauger<Object> metricsObj = new Gauger<Object>();
			metricsObj.setValueSupplier(() -> {
				Object max = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Max");
				return max == null ? 0 : max;
			});
			return metricsObj;
		});
	}

	/**
	 * Holds a pair per thread: the previous SQL string and the connection it ran on.
	 */
	private static ThreadLocal<Object[]> thPreviousSQL = ThreadLocals.create();

	private static Class<?> kdconnectionCls;

	static {
		// If this class cannot be loaded, the RuntimeException makes JdbcTrace itself fail to
		// initialise.
		try {
			kdconnectionCls = Class.forName("kd.bos.ksql.shell.KDConnection");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 产生SQL Trace Span信息
	 */
	public static void executeBefore(String sql, String method) {

		// The trace span and the memory span both get the sharding tags and the SQL with the
		// current hints prefixed. This keeps the two records aligned.
		TraceSpan traceSpan = Tracer.create("jdbc", method, true);
		ShardingStats shardingSql = ShardingStats.get();
		if (shardingSql != null) {
			traceSpan.addTag("originalSQL", shardingSql.getOriginalSQL(), false);
			traceSpan.addTag("shardingCount", shardingSql.getShardingCount() + "", false);
		}
		traceSpan.addTag("sql", SQLHintUtils.getSQLHints() + sql, false);

		// 同时产生一个本地的MemSpanTrace，记录sql信息
		MemSpanTrace span1 = MemSpanTrace.create("jdbc", method);
		if (shardingSql != null) {
			span1.addTag("originalSQL", shardingSql.getOriginalSQL());
			span1.addTag("shardingCount", shardingSql.getShardingCount() + "");
		}
		span1.addTag("sql", SQLHintUtils.getSQLHints() + sql);

		// The context is stored under contextKey so that executeAfter can fetch it and stop it.
		Timer.Context context = timer.time();
		ThreadTruck.put(contextKey, context);
	}

	/**
	 * 产生执行结果Trace信息
	 * 
	 * @param sql
	 *            执行的sql
	 * @param error
	 *            执行时的exception异常
	 * @param con
	 *            getConnection获取的Connection
	 */
	public static void executeAfter(String sql, Throwable error, Connection con) {
		// 封装sql的Trace Span
		MemSpanTrace span = MemSpanTrace.getCurrent();
		// The memory span is closed first. The trace span stays open until after the slow-log and
		// component tagging, because both of those read the current span.
		if (span != null) {
			span.close();
		}
		try {
			KDConnection kdConnection;
			if (con instanceof KDConnection) {
				kdConnection = (KDConnection) con;
			} else {
				// Unwrapping to KDConnection handles pooled or proxy connections. Any failure here
				// lands in the catch below, and the rest of the bookkeeping is skipped.
				kdConnection = (KDConnection) con.unwrap(kdconnectionCls);
			}
			if (sql != null) {
				outputSlowLogger(kdConnection, sql);
			}
			setComponentTag(kdConnection);
			// 如果有异常则把异常信息写到sql的span中
			if (error != null) {
				Tracer.addTag("exception", error.getMessage(), true);
			}

			// 获得当前sql的span，并关闭它
			TraceSpan traceSpan = TraceSpanImpl.getCurrent();
			if (traceSpan != null) {
				traceSpan.close();
			}

			// 对sql执行耗时进行统计
			Timer.Context context = (Timer.Context) ThreadTruck.get(contextKey);
			// Only the highest threshold exceeded is marked. For example, an elapse of 12_000_000
			// marks second10 and nothing else, while 1_000_000 or less marks no meter.
			if (context != null) {
				long elapse = context.stop();
				if (elapse > 60_000_000) {
					second60.mark();
				} else if (elapse > 30_000_000) {
					second30.mark();
				} else if (elapse > 10_000_000) {
					second10.mark();
				} else if (elapse > 5_000_000) {
					second5.mark();
				} else if (elapse > 1_000_000) {
					second1.mark();
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so tracing never breaks the SQL call it wraps.
			logger.warn("JdbcTrace.executeAfter error:" + e);
		}
	}

	/**
	 * 将慢sql信息写入慢日志
	 * 
	 * @param con
	 *            getConnection获取的Connection
	 * @param sql
	 *            执行的sql
	 */
	private static void outputSlowLogger(Connection con, String sql) {
		boolean same = false;
		String preSQL = null;
		// The statement counts as a repeat only when the text is equal and the connection is the
		// identical object.
		Object[] pres = thPreviousSQL.get();
		// 检测是否跟前一条sql相同
		if (pres != null && con == pres[1]) {
			preSQL = (String) pres[0];
			if (sql.equals(preSQL)) {
				same = true;
			}
		}
		// 缓存sql信息
		if (!same) {
			// On a repeat the stored pair is kept as is, so preSQL still holds the statement
			// before it.
			thPreviousSQL.set(new Object[] { sql, con });
		}
		// 当前sql花费的时间
		int cost = 0;
		// The cost comes from the still-open trace span, which is why executeAfter calls this
		// before closing it.
		TraceSpan span = TraceSpanImpl.getCurrent();
		if (span != null) {
			cost = span.getCost();
		}
		// 根据执行时间判断是否为慢sql
		boolean force = cost > SlowConfig.getSlowTime("jdbc");

		// Below the threshold, a statement is still forced into the slow log if the
		// trace.sql.outstack.key property is non-blank and occurs in the SQL, ignoring case.
		if (!force) {
			String filterSqlKey = System.getProperty("trace.sql.outstack.key");
			if (filterSqlKey != null) {
				filterSqlKey = filterSqlKey.trim().toLowerCase();
				if (filterSqlKey.length() > 0) {
					if (sql.toLowerCase().indexOf(filterSqlKey) != -1) {
						force = true;
					}
				}
			}
		}
		//AOP record the input SQL.
		Tracer.addTag("sql", sql, force );
		
		// 将sql写入慢日志
		outStack(force, sql, preSQL, cost, same);

	}

	private static void outStack(boolean force, String sql, String preSQL, int cost, boolean same) {
		if (force) {
			// A fresh exception captures the stack of the code that issued the SQL.
			StringWriter stack = new StringWriter();
			new Exception("Slow SQL trace").printStackTrace(new PrintWriter(stack));
			int slqMaxLength = Integer
					.parseInt(System.getProperty("trace.sql.slowlogger.max_length", String.valueOf(4096)));
			// The SQL is cut to the limit including the ellipsis. For example, with 4096 a
			// 5000-char statement keeps 4093 chars plus "...".
			if (sql.length() > slqMaxLength) {
				sql = sql.substring(0, slqMaxLength - 3) + "...";
			}
			StringBuilder builder = new StringBuilder("SlowLogger-JDBC: sql cost ");
			builder.append(cost).append("ms,\r\nSQL: ").append(sql);
			// Repeats omit the PreviousSQL line. A first statement on the thread prints "NONE".
			if (!same) {
				builder.append("\r\nPreviousSQL: ").append(preSQL == null ? "NONE" : preSQL);
			}
			builder.append("\r\n").append(stack);
			SlowLogger.log(builder.toString(), "SlowLogger", cost);
		}
	}

	/**
	 * 设置组件Span标签
	 * 
	 * @param con
	 *            getConnection获取的Connection
	 */
	private static void setComponentTag(Connection con) {
		try {
			// The cast assumes the KDConnection passed in by executeAfter. Errors here are only
			// logged.
			if (GovernConfigs.getTopologyEnable()) {
				KDConnection kdConnection = (KDConnection) con;
				String dbType = DbType.getName(kdConnection.getDbType());
				String ipAndPort = getIpFromUrl(kdConnection.traceInfo().originalUrl);
				TopologyTagInject.setCompentTag(Tracer.getCurrentSpan().getInnerSpan(),
						ipAndPort, dbType, "db");
			}
		} catch (Exception e) {
			logger.warn("JdbcTrace.setComponentTag error:" + e, e);
		}

	}

	/**
	 * 解析数据库连接地址, 从url中提取 host:port, 无法解析时返回原url
	 *
	 * @param url
	 *            数据库连接地址
	 * @return host:port
	 */
	private static String getIpFromUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return null;
		}

		String parseUrl = urlMap.get(url);
		if (null != parseUrl) {
			return parseUrl;
		}

		Matcher m = PATTERN_DB_URL.matcher(url);
		// All '@' and '/' characters are removed from the match, leaving host:port.
		if (m.find()) {
			parseUrl = m.group().replace("@", "").replace("/", "");
			urlMap.put(url, parseUrl);
			return parseUrl;
		}

		// URLs the pattern does not match are cached as themselves, so later lookups skip the
		// regex.
		urlMap.put(url, url);
		return url;
	}

}

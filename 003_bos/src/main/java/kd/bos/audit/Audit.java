/*
 * Tracks cost items for each request against configured thresholds and reports the items that go
 * over. A thread-local Audit is fetched by reflection from the current request context. Each Audit
 * gets copies of template items, which are parsed from a system property or a bundled resource and
 * reloaded when configuration changes. Callers record costs through audit or auditDirect, looking
 * items up by comma-separated, case-insensitive names. They end the request with finallyAudit,
 * which gathers warnings, logs and traces them, may throw OverCostException, and clears the
 * thread-local. Static switches are refreshed by change listeners, and isEnable honours a startup
 * delay.
 */
package kd.bos.audit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bundle.Resources;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

/**
 * 审核对象
 */
public class Audit implements Serializable {

	/**
	 * Tracer type name for audit spans; summary and detail below are the tag names written under
	 * it in toTrace.
	 */
	public static final String tracer_name = "audit";
	/**
	 * tag所有唯一标识,可以从候选集中提取补集
	 */
	public static final String tracer_summary_name = "summary";
	/**
	 * tag详细信息
	 */
	public static final String tracer_detail_name = "detail";


	public static final String profile_audit_config_items_key = "audit.items";
	public static final String profile_audit_config_enable_key = "audit.enable";
	public static final String profile_audit_config_detail_key = "audit.detail";
	public static final String profile_audit_use_inner_config_key = "audit.use_inner_config";
	public static final String profile_audit_config_logcost_key = "audit.logCost";

	//默认2M
	public static final String profile_audit_config_logmaxsize_key = "audit.logMaxSize";

	public static final String profile_audit_config_startup_delay_key = "audit.startup.delay";

	public static final String profile_audit_config_showmessage_instead_exception_key = "audit.showmessage.enable";


	private final static String audit_log_key=Resources.getString("bos-apm", "Audit_0");

	private static final long serialVersionUID = -7112179670990094702L;
	private static final String inner_config_file = "/kd/bos/audit/audit.items";
	/**
	 * Shared no-op Auditable returned whenever nothing is audited, so callers can close the result
	 * in every case.
	 */
	private static final Auditable empty = () -> {
	};

	private static int logMaxSize;
	/**
	 * Default is 5 * 1024 * 1024; it is read and written only through the getter and setter here.
	 */
	private static int maxParamsDataSize = 5 * 1024 * 1024;

	/**
	 * Caches the split name array for each names string, so repeated calls with the same string
	 * skip splitting.
	 */
	private static Map<String, String[]> namesMap = new ConcurrentHashMap<>();
	/**
	 * Template items parsed from configuration; the whole list is replaced on reload and copied
	 * into each new Audit.
	 */
	private static List<CostItem> ciTemplates = new ArrayList<>(0);

	private static boolean enable, logDetail, useInnerConfig, ifLogCost, showMessageInsteadException;
	private static boolean overDelayed = false;
	/**
	 * startupTS is taken at class load; isEnable compares the milliseconds elapsed since then with
	 * delayTS.
	 */
	private static long delayTS, startupTS = System.currentTimeMillis();

	/**
	 * Reflective handles to RequestContext.get and RequestContext.getAudit, looked up in the
	 * static block.
	 */
	private static Method getRequestContext, getAudit;

	/**
	 * Initial value for each thread is the current request context's Audit, or null when there is
	 * no context yet; reflection failures become a RuntimeException.
	 */
	private static ThreadLocal<Audit> paTH = ThreadLocals.create(() -> {
		try {
			Object rc = getRequestContext.invoke(null);
			// 容器环境允许临时空值
			return rc == null ? null : (Audit) getAudit.invoke(rc);
		} catch (Exception e) {
			// 异常环境必须抛出异常
			throw new RuntimeException(e);
		}
	});

	static {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// each listener below re-reads its property when its key changes.
		enable = Boolean.getBoolean(profile_audit_config_enable_key);
		ConfigurationUtil.observeChange(profile_audit_config_enable_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				enable = Boolean.getBoolean(profile_audit_config_enable_key);
			}
		});

		logDetail = ConfigurationUtil.getBoolean(profile_audit_config_detail_key, false);
		ConfigurationUtil.observeChange(profile_audit_config_detail_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				logDetail = Boolean.getBoolean(profile_audit_config_detail_key);
			}
		});

		useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
		ConfigurationUtil.observeChange(profile_audit_use_inner_config_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// Switching on reloads templates from the bundled resource; switching off reloads
				// nothing here, and the items listener reloads only on the next items change.
				useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
				if (useInnerConfig) {
					loadTemplateFromConfig(true);
				}
			}
		});

		ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
		ConfigurationUtil.observeChange(profile_audit_config_logcost_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
			}
		});

		// Defaults to true when the property is absent, so warnings are returned as messages and
		// not thrown unless the property is set to something other than true.
		showMessageInsteadException = Boolean
				.parseBoolean(
						System.getProperty(profile_audit_config_showmessage_instead_exception_key,
								"true"));
		ConfigurationUtil.observeChange(profile_audit_config_showmessage_instead_exception_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				showMessageInsteadException = Boolean
						.parseBoolean(
								System.getProperty(profile_audit_config_showmessage_instead_exception_key,
										"true"));
			}
		});

		// Default 2097152 is 2 * 1024 * 1024 characters; a non-numeric value makes parseInt throw
		// NumberFormatException.
		logMaxSize = Integer.parseInt(
				System.getProperty(profile_audit_config_logmaxsize_key, "2097152"));
		ConfigurationUtil.observeChange(profile_audit_config_logmaxsize_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				logMaxSize = Integer.parseInt(
						System.getProperty(profile_audit_config_logmaxsize_key, "2097152"));
			}
		});

		// Startup delay in milliseconds; 0 or a negative value turns off the delay check in
		// isEnable.
		delayTS = Long.parseLong(
				System.getProperty(profile_audit_config_startup_delay_key, "0"));
		ConfigurationUtil.observeChange(profile_audit_config_startup_delay_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				delayTS = Long.parseLong(
						System.getProperty(profile_audit_config_startup_delay_key, "0"));
			}
		});

		// Reloads from the property only while the inner config is off, so the bundled resource's
		// items are not replaced.
		ConfigurationUtil.observeChange(profile_audit_config_items_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				if (!useInnerConfig) {
					loadTemplateFromConfig(false);
				}
			}
		});
		// The first load uses whichever source useInnerConfig selected above.
		loadTemplateFromConfig(useInnerConfig);

		// If RequestContext or its methods cannot be found, class initialization fails, since paTH
		// cannot work without them.
		try {
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			getRequestContext = cls.getMethod("get");
			getAudit = cls.getMethod("getAudit");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads template text from the bundled resource or from the audit.items property, splits it on
	 * newlines, carriage returns and semicolons, and parses each trimmed line with CostItem.of.
	 * Lines that fail to parse are logged and skipped. If no text is obtained, because the
	 * property is unset or the resource read fails, the current templates are kept.
	 */
	private static void loadTemplateFromConfig(boolean fireByUseInnerConfig) {
		String lines = null;
		if (fireByUseInnerConfig) {
			try (InputStream in = EnableConfig.class.getResourceAsStream(inner_config_file)) {
				InputStreamReader ir = new InputStreamReader(in);
				char[] buf = new char[1024];
				StringBuilder sb = new StringBuilder();
				int size;
				while ((size = ir.read(buf)) != -1) {
					sb.append(buf, 0, size);
				}
				lines = sb.toString();
				ir.close();
			} catch (Exception e) {
				AuditLogger.log(e.getMessage());
			}
		} else {
			lines = System.getProperty(profile_audit_config_items_key);
		}
		if (lines != null) {
			List<CostItem> buf = new ArrayList<>();
			for (String line : StringUtils.split(lines, true, new char[]{'\n', '\r', ';'})) {
				line = line.trim();
				try {
					CostItem item = CostItem.of(line);
					buf.add(item);
				} catch (Exception e) {
					AuditLogger.log(e.getMessage());
				}
			}
			// Replaced in one assignment; text whose lines all fail still replaces the templates
			// with an empty list.
			ciTemplates = buf;
		}
	}


	/**
	 * Returns the thread's Audit. If the cached value is null but a request context exists now,
	 * the thread-local is removed and initialised again, so a null cached before the context
	 * appeared is refreshed. Reflection errors are logged and the cached value is returned.
	 */
	static Audit get() {
		Audit audit = paTH.get();
		try {
			if (audit == null && getRequestContext.invoke(null) != null) {
				paTH.remove();
				audit = paTH.get();
			}
		} catch (Exception e) {
			AuditLogger.log(e.getMessage());
		}
		return audit;
	}

	/**
	 * Null when the thread has no Audit or the Audit has no item of that name.
	 */
	static CostItem getCostItem(String name) {
		Audit audit = get();
		return audit == null ? null : audit.get(name);
	}

	/**
	 * Starts timing for each named item and returns an Auditable whose close ends it. For example
	 * "db_cost,sql" splits into two segments and yields a composite that closes both in order,
	 * skipping names with no item. Returns the shared empty when auditing is off or nothing
	 * matches.
	 */
	public static Auditable audit(String names, Object... params) {
		if (!isEnable()) {
			return empty;
		}
		String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[]{','}));
		if (segs.length == 1) { // 快速通道
			CostItem ci = getCostItem(names);
			if (ci == null) {
				return empty;
			}
			return ci.cost(params);
		} else { // 多重计费模式
			List<Auditable> ads = new ArrayList<>(segs.length);
			for (String seg : segs) {
				CostItem ci = getCostItem(seg);
				if (ci != null) {
					ads.add(ci.cost(params));
				}
			}
			if (ads.isEmpty()) {
				return empty;
			}
			return () -> {
				for (Auditable ad : ads) {
					ad.close();
				}
			};
		}
	}

	/**
	 * Records an already measured cost (times, total and max cost) on each named item instead of
	 * timing a block. Returns true when at least one named item exists in the current Audit, and
	 * false when auditing is off or no name matches.
	 */
	public static boolean auditDirect(String names, int times, long costs, long maxCost, Object... params) {
		if (isEnable()) {
			String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[]{','}));
			if (segs.length == 1) { // 快速通道
				return isAudited(getCostItem(names), times, costs, maxCost, params);
			} else { // 多重计费模式
				return isAuditedSeg(segs, times, costs, maxCost, params);
			}
		} else {
			return false;
		}
	}

	/**
	 * Applies the cost to every segment that has an item; the result becomes true at the first
	 * match and stays true.
	 */
	private static boolean isAuditedSeg(String[] segs, int times, long costs, long maxCost, Object[] params) {
		boolean audited = false;
		for (String seg : segs) {
			CostItem ci = getCostItem(seg);
			if (ci != null) {
				if (isLogCost()) {
					logCost(ci);
				}
				ci.costDirect(times, costs, maxCost, params);
				if (!audited) {
					audited = true;
				}
			}
		}
		return audited;
	}

	private static boolean isAudited(CostItem ci, int times, long costs, long maxCost, Object[] params) {
		if (ci != null) {
			// Logging runs before costDirect, so the logged figures leave out this call's cost.
			if (isLogCost()) {
				logCost(ci);
			}
			ci.costDirect(times, costs, maxCost, params);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns report text only in show-message mode and only when some warning's threshold asks
	 * for an exception, since warnMessage returns null otherwise.
	 */
	public static String getShowMessage() {
		if (isEnable() && isShowMessageInsteadException()) {
			return warnMessage("getShowMessage");
		}
		return null;
	}

	/**
	 * Ends auditing for the request: in exception mode it may throw OverCostException, and the
	 * finally block clears the thread-local either way. While auditing is off it does nothing, not
	 * even reset.
	 */
	public static void finallyAudit() {
		if (isEnable()) {
			try {
				throwMessage();
			} finally {
				reset();
			}
		}
	}

	private static void throwMessage() {
		if (!isShowMessageInsteadException()) {
			String msg = warnMessage("finallyAudit");
			if (msg != null) {
				throw new OverCostException(msg);
			}
		}
	}

	/**
	 * Collects warnings from the thread's Audit, builds a numbered report headed by the service
	 * name, and sends it to trace and log. It returns the report prefixed with the trace id only
	 * when some warning's threshold asks for an exception; otherwise it returns null, though the
	 * report was still logged.
	 */
	private static String warnMessage(String tracerName) {
		Audit pa = Audit.get();
		if (pa == null || pa.costItemMap.isEmpty()) {
			return null;
		}
		List<String> msgs = new ArrayList<>(pa.costItemMap.size());
		List<CostItem> cis = new ArrayList<>(msgs.size());
		AtomicBoolean throwException = new AtomicBoolean(false);
		logReport(pa, msgs, cis, throwException);
		if (msgs.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder(1024);
		if (pa.serviceName != null) {
			sb.append(pa.serviceName);
		}

		sb.append(audit_log_key).append(msgs.size())
				.append(Resources.getString("bos-apm", "Audit_1", ""));
		// Numbering starts at 1, so two messages give the lines "1.msg" and "2.msg".
		for (int i = 0, n = msgs.size(); i < n; i++) {
			sb.append('\n').append(i + 1).append('.')
					.append(msgs.get(i));
		}
		//在tracer中记录
		toTrace(tracerName, cis, sb);
		if (throwException.get()) {
			return new StringBuilder(26 + sb.length())
					.append("[traceId=").append(pa.getTraceId()).append(']')
					.append(sb).toString();
		}
		return null;
	}

	/**
	 * Walks items in TreeMap key order. For each item with a warning it adds the message and the
	 * item, reports the message and its top stack messages, and sets throwException if that item's
	 * threshold throws.
	 */
	private static void logReport(Audit pa, List<String> msgs, List<CostItem> cis, AtomicBoolean throwException) {
		//采集所有
		for (Map.Entry<String, CostItem> entry : pa.costItemMap.entrySet()) {
			CostItem ci = entry.getValue();
			//记录超限成消息,可能包括写日志
			if (isLogCost()) {
				logCost(ci);
			}
			// In exception mode, items whose threshold warns immediately are left out of this
			// report.
			if (ci.getCostThreshold().isWarnningImmediately() && !isShowMessageInsteadException()) {
				continue;
			}
			ci.getWarnning().ifPresent(info -> {
				String msg = info.getMsg();
				msgs.add(msg);
				cis.add(ci);
				AuditLogger.report(ci, msg);
				for (String stackMsg : info.getTopStackMsgs()) {
					AuditLogger.report(ci, stackMsg);
				}
				if (!throwException.get() && ci.getCostThreshold().isThrowException()) {
					throwException.set(true);
				}
			});
		}
	}

	/**
	 * Always opens an audit span named by tracerName, but writes both tags only when tracing is
	 * active, the audit type is enabled and at least one of its tags is enabled. The tags get the
	 * full text; only the logged copy is cut.
	 */
	private static void toTrace(String tracerName, List<CostItem> cis, StringBuilder sb) {
		try (TraceSpan ts = Tracer.create(tracer_name, tracerName)) {
			if (Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_name)) {
				if (TraceConfig.isTagEnable(tracer_name, tracer_summary_name)
						|| TraceConfig.isTagEnable(tracer_name, tracer_detail_name)) {
					ts.addTag(tracer_summary_name, cis.toString());
					ts.addTag(tracer_detail_name, sb.toString());
				}
			}
			// For example, with logMaxSize 2097152 a report of 3,000,000 characters is cut to
			// 2097152 characters plus "...".
			if (sb.length() > logMaxSize) {
				sb.setLength(logMaxSize);
				sb.append("...");
			}
			AuditLogger.log(sb.toString());
		}
	}

	/**
	 * Reports the item's short form only if it has recorded cost; a null item is ignored.
	 */
	static void logCost(CostItem ci) {
		//记录到日志
		if(null != ci && ci.hasCost()) {
			String msg = ci.toSimpleString();
			AuditLogger.report(ci, msg);
		}
	}

	/**
	 * With a delay set, the result stays false until the time since class load exceeds delayTS,
	 * and is then latched in overDelayed. For example, with delayTS 60000 a call at 30 s returns
	 * false, one at 70 s returns true, and later calls skip the clock.
	 */
	public static boolean isEnable() {
		if (enable) {
			if (delayTS > 0) {
				if (overDelayed) {
					return true;
				}
				return overDelayed = System.currentTimeMillis() - startupTS > delayTS;
			}
			return true;
		}
		return false;
	}

	/**
	 * True when auditing is on and any comma-separated name has an item in the current Audit;
	 * false when the thread has no Audit.
	 */
	public static boolean isEnable(String auditNames) {
		if (isEnable()) {
			Audit audit = get();
			if (audit == null) {
				return false;
			}
			String[] segs = namesMap.computeIfAbsent(auditNames,
					s -> StringUtils.split(s, true, new char[]{','}));
			for (String seg : segs) {
				if (audit.get(seg) != null) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean isShowMessageInsteadException() {
		return showMessageInsteadException;
	}

	static boolean isLogDetail() {
		return logDetail;
	}

	static boolean isLogCost() {
		return ifLogCost;
	}

	/**
	 * 清除所有审计信息
	 */
	static void reset() {
		// Removing the value makes the next get fetch the Audit again from the request context.
		paTH.remove();
	}

	private String traceId;
	private String serviceName;
	/**
	 * Keys are lowercased names, so lookups ignore case, and the TreeMap keeps the report sorted
	 * by name.
	 */
	private Map<String, CostItem> costItemMap = new TreeMap<>();

	public Audit(String traceId) {
		this.traceId = traceId;
		addWithConfigured();
	}

	/**
	 * Adds copy() of each template and not the template itself; a later template with the same
	 * lowercased name replaces an earlier one.
	 */
	private void addWithConfigured() {
		if (ciTemplates != null && !ciTemplates.isEmpty()) {
			for (CostItem ci : ciTemplates) {
				add(ci.getName(), ci.copy());
			}
		}
	}

	private void add(String name, CostItem ci) {
		costItemMap.put(name.toLowerCase(), ci);
	}

	/**
	 * A null name throws NullPointerException from toLowerCase.
	 */
	public CostItem get(String name) {
		return costItemMap.get(name.toLowerCase());
	}

	public Set<String> keys() {
		return costItemMap.keySet();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTraceId() {
		return traceId;
	}

	@Override
	public String toString() {
		return (serviceName == null ? "" : serviceName) + costItemMap;
	}

	/**
	 * Left out of serialization and created on first request, so a deserialized Audit gets a new
	 * DefaultAuditLogContext.
	 */
	private transient AuditLogContext ctx;

	public AuditLogContext getAuditLogContext() {
		if (ctx == null) {
			ctx = new DefaultAuditLogContext();
		}
		return ctx;
	}

	public static String getAudit_log_key() {
		return audit_log_key;
	}

	public static int getLogMaxSize() {
		return logMaxSize;
	}

	/**
	 * The value holds for later cuts in toTrace until the logMaxSize property listener overwrites
	 * it.
	 */
	public static void setLogMaxSize(int logMaxSize) {
		Audit.logMaxSize = logMaxSize;
	}

	public static int getMaxParamsDataSize() {
		return maxParamsDataSize;
	}

	public static void setMaxParamsDataSize(int maxParamsDataSize) {
		Audit.maxParamsDataSize = maxParamsDataSize;
	}
}

/*
 * Serves as a single shared reporter. Every public method builds a document through doc(), adds
 * its own fields such as count, delay, gid, desc or error, and hands it to write(). write() either
 * indexes the document into the monitor log index or, when no address is configured, only logs it.
 * A null status type is recorded as "ERROR".
 */
package kd.bos.dts.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;

/**
 * Writes the status of sync configs and of the real-time sync as documents of the monitor log
 * index (see StoreageHelper), stamped "dts_timestap"; without an Elasticsearch address they are
 * only logged.
 */
public class DtsStatusReporterFactory {

	private static final DtsStatusReporterFactory instance = new DtsStatusReporterFactory();

	public static DtsStatusReporterFactory get() {
		return instance;
	}

	public void confInitReport(DestinationRuleConfig config, String opName, DtsStatusType type) {
		// Reports a status with neither an error nor a count.
		report(config, opName, type, null, null);
	}

	public void confInitCountReport(DestinationRuleConfig config, String opName, DtsStatusType type, long count,
			String desc) {
		Map<String, Object> doc = doc(config, opName, type);
		doc.put("count", count);
		doc.put("desc", desc);
		write(doc);
	}

	public void confInitReportError(Throwable e, DestinationRuleConfig config) {
		// With no type the status becomes "ERROR"; the operation field is null.
		report(config, null, null, e, null);
	}

	public void confInitCountReportError(Throwable e, DestinationRuleConfig config, long count, String opName) {
		report(config, opName, null, e, count);
	}

	public void confInitFoundReport(List<String> configs, DtsStatusType type) {
		Map<String, Object> doc = doc(null, null, type);
		// The config names are stored as list text such as "[a, b]".
		doc.put("desc", String.valueOf(configs));
		write(doc);
	}

	public void realtimeReport(Object gid, DestinationRuleConfig config, String opName, long count, DtsStatusType type,
			long delay) {
		Map<String, Object> doc = doc(config, opName, type);
		doc.put("gid", String.valueOf(gid));
		doc.put("count", count);
		doc.put("delay", delay);
		write(doc);
	}

	public void realtimeExceptionReport(Throwable e, Object gid, DestinationRuleConfig config, String opName,
			long count, DtsStatusType type, long delay) {
		Map<String, Object> doc = doc(config, opName, type);
		doc.put("gid", String.valueOf(gid));
		doc.put("count", count);
		doc.put("delay", delay);
		doc.put("error", ExceptionLogger.getStack(e));
		write(doc);
	}

	/**
	 * The count is boxed so that null leaves the field out entirely, whereas 0 is written.
	 */
	private void report(DestinationRuleConfig config, String opName, DtsStatusType type, Throwable e, Long count) {
		Map<String, Object> doc = doc(config, opName, type);
		if (e != null) {
			doc.put("error", ExceptionLogger.getStack(e));
		}
		if (count != null) {
			doc.put("count", count);
		}
		write(doc);
	}

	private Map<String, Object> doc(DestinationRuleConfig config, String opName, DtsStatusType type) {
		Map<String, Object> doc = new HashMap<>();
		// The stamp is the time of reporting, not of the reported event.
		doc.put("dts_timestap", System.currentTimeMillis());
		doc.put("accountid", RequestContext.get().getAccountId());
		if (config != null) {
			doc.put("entitynumber", config.getEntityNumber());
			doc.put("config", config.getShowName());
		}
		doc.put("operation", opName);
		// The operation is always put, even when null.
		doc.put("status", type == null ? "ERROR" : type.name());
		return doc;
	}

	private void write(Map<String, Object> doc) {
		// No address for the "dtslog" region means the document is only logged.
		if (!StoreageHelper.isEnable()) {
			ExceptionLogger.log(DtsStatusReporterFactory.class, "dts status: {}", doc);
			return;
		}
		try {
			StoreageHelper.getRestClient().index(new IndexRequest(StoreageHelper.indexName).source(doc),
					RequestOptions.DEFAULT);
		} catch (Exception e) {
			ExceptionLogger.error(DtsStatusReporterFactory.class, "dts status report error", e);
		}
	}
}

/*
 * Chooses which StorageReporter implementation saves metrics, based on system properties. Both
 * public methods delegate to getInstance, which resolves a type string through getType and maps it
 * to a reporter. A per-metric property overrides the caller's default, and when it is unset or
 * empty the default type's configuration string is used instead.
 */
package kd.bos.government;

import kd.bos.govern.StorageReporter;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.H2Reporter;
import kd.bos.government.reporter.JDBCReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;

/**
 * 根据配置属性，返回指标保存的具体实现对象
 */
public class StorageReporterFactory {

	/**
	 * Unknown or missing type strings already map to ELASTICSEARCH in getStorageType, so the final
	 * H2Reporter is reached only for "h2" or "zookeeper".
	 */
	private static StorageReporter getInstance(String name, StorageType s) {
		StorageType storageType = StorageType.getStorageType(getType(name, s));
		if (storageType == StorageType.MC) {
			return new MCReporter();
		}
	    if (storageType == StorageType.ELASTICSEARCH) {
	      return new ESReporter();
	    }
	    if (storageType == StorageType.DB) {
	      return new JDBCReporter();
	    }
	    if (storageType == StorageType.KAFKA) {
	      return new KafkaReporter();
	    }
	    return new H2Reporter();
	}
	
	/**
	 * 根据配置属性，返回指标保存的具体实现对象
	 * @return StorageReporter 根据配置属性值，返回的具体的实现对象
	 */
	public static StorageReporter getStorageReporter() {
		return getInstance(null, null);
	}
	
	/**
	 * 根据指标类型，和配置属性，返回指标保存的具体实现对象
	 * @param name 指标类型，包含：api元数据、api指标、完整链路等
	 * @param s 默认的存储方式，默认为ES存储
	 * @return StorageReporter 根据配置属性值，返回的具体的实现对象
	 */
	public static StorageReporter getStorageReporter(String name, StorageType s) {
		return getInstance(name, s);
	}
	
	private static String getType(String name, StorageType s) {
		if(name==null && s==null) {
			return System.getProperty("apm.gov.invoke.report.storage.type");
		}
		StringBuffer key = new StringBuffer("apm.gov.invoke.report.storage.type");
	    // For name "apiMetadata" and default DB, this reads
	    // apm.gov.invoke.report.storage.type.apiMetadata; if that is unset or empty the result is
	    // "db", which gives a JDBCReporter.
	    String type = System.getProperty(key.append(".").append(name).toString());
	    if (type == null || "".equals(type)) {
	      type = StorageType.name(s);
	    }
	    return type;
	}
}

/*
 * Reads attributes from this JVM's platform MBean server. Failures turn into null, and composite
 * attributes can be drilled into one item deep.
 */
package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads MBean attributes of this JVM.
 */
public class JmxUtils {

	private static final Logger log = LoggerFactory.getLogger(JmxUtils.class);

	/**
	 * @return the attribute, or null when the MBean or attribute does not exist or cannot be read
	 */
	public static Object getAtt(String objectName, String attribute) {
		return getAtt(objectName, attribute, true);
	}

	/**
	 * As {@link #getAtt(String, String)}; a failure is logged only when logError.
	 */
	public static Object getAtt(String objectName, String attribute, boolean logError) {
		try {
			// A malformed name, a missing MBean or attribute, and any read error are all caught
			// here.
			return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
		} catch (Exception e) {
			if (logError) {
				// Even when logError is true, the failure is logged at debug level, so it stays
				// hidden unless debug is on.
				log.debug("JmxUtils.getAtt {} {}: {}", objectName, attribute, e.toString());
			}
			return null;
		}
	}

	/**
	 * The item path of a composite attribute (e.g. "used" of HeapMemoryUsage); null when missing.
	 */
	public static Object getAtt(String objectName, String attribute, String path) {
		// Example: ("java.lang:type=Memory", "HeapMemoryUsage", "used") returns the used heap
		// bytes. A non-composite value or a missing key gives null.
		Object value = getAtt(objectName, attribute);
		if (value instanceof CompositeData && ((CompositeData) value).containsKey(path)) {
			return ((CompositeData) value).get(path);
		}
		return null;
	}
}

package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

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
		try {
			return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
		} catch (Exception e) {
			log.debug("JmxUtils.getAtt {} {}: {}", objectName, attribute, e.toString());
			return null;
		}
	}
}

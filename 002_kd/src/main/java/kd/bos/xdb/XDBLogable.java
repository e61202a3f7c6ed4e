/*
 * Gives every implementing class the shared slf4j logger named "XDB".
 */
package kd.bos.xdb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface XDBLogable {
	public static final Logger log = LoggerFactory.getLogger("XDB");
}

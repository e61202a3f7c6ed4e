/*
 * Single-method contract that takes one sync message as a parameter map.
 */
package kd.bos.dts.consume;

import java.util.Map;

@FunctionalInterface
public interface Consumer {

	void consum(Map<String, Object> m);

}

/*
 * Configures DefaultAOP with the span type "redis" for Jedis calls.
 */
package kd.bos.trace.instrument.jedis;

import kd.bos.trace.instrument.DefaultAOP;

/**
 * Traces each public Jedis command as a span of type "redis" named after the command.
 */
public class JedisAOP extends DefaultAOP {

	public JedisAOP() {
		super("redis");
	}
}

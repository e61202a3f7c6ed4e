/*
 * Lists two Redis modes, single and pipelined, as enum constants.
 */
package kd.bos.cache.redis;

public enum RedisMode {
	single, pipelined
}

/*
 * Callback that marks which parameters matter for given sharding fields.
 */
package kd.bos.xdb.sharding.sql.condition;

public interface EffectiveParametersTester {
	void testEffectiveParameters(String... shardingFields);
}

/*
 * Builds string keys from value arrays through a static, replaceable generator, which defaults to
 * the generator interface's own genKey.
 */
package kd.bos.xdb.sharding.strategy;

public class ShardingValuesKey {

    public final static int prototype_index = -1;

    private static ShardingValuesKeyGenner genner = new ShardingValuesKeyGenner() {};

    public static void setShardingValuesKeyGenner(ShardingValuesKeyGenner genner) {
        ShardingValuesKey.genner = genner;
    }

    public static ShardingValuesKeyGenner getShardingValuesKeyGenner() {
        return genner;
    }

    public static String key(Object[] values){
        return genner.genKey(values);
    }
}

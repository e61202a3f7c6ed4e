/*
 * Joins values into a key: one value becomes its String.valueOf text, and several are separated by
 * '\b'; for example, [1, "a"] gives "1\ba".
 */
package kd.bos.xdb.sharding.strategy;

public interface ShardingValuesKeyGenner {
    default String genKey(Object[] values) {
        int n = values.length;
        if (n == 1) {
            return String.valueOf(values[0]);
        }
        StringBuilder sb = new StringBuilder(n * 32);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('\b');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}

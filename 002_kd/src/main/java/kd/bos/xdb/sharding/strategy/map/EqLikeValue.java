/*
 * Turns one field's formatted value into a LIKE pattern over combined keys.
 */
package kd.bos.xdb.sharding.strategy.map;

interface EqLikeValue {
  String like(String key);
}

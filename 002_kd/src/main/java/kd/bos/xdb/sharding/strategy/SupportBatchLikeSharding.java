/*
 * Empty interface: it declares no methods, so implementing it only adds a type.
 */
package kd.bos.xdb.sharding.strategy;

public interface SupportBatchLikeSharding {
}

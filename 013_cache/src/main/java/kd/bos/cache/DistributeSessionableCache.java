package kd.bos.cache;

/**
 * 分布式共享会话缓存
 */
public interface DistributeSessionableCache extends SessionlessCache<String> {
}

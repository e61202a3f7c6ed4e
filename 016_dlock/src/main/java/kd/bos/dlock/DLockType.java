/*
 * Backend selector. The factory treats every non-redis value as ZooKeeper.
 */
package kd.bos.dlock;

/**
 * DLock类型：zk或者redis
 */
public enum DLockType {
	zookeeper, redis;
}

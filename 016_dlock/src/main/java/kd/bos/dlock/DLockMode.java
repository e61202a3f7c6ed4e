/*
 * Acquisition mode for ZooKeeper locks, chosen by the DLock.performance property.
 */
package kd.bos.dlock;

/**
 * DLock获取方式：稳定与性能模式。
 */
public enum DLockMode {
	performance, stability;
}

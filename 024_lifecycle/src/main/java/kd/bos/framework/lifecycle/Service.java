/*
 * Sets the contract for a lifecycle service: a name used in start and stop logs, a started flag,
 * and start and stop.
 */
package kd.bos.framework.lifecycle;

/**
 * 生命周期服务：由服务层列出，LifecycleManager 按序启动、逆序停止
 */
public interface Service {

	String getName();

	boolean isStarted();

	void start();

	void stop();
}

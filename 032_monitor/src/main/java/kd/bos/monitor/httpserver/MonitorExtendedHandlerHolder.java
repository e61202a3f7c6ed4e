/*
 * Each holder gives one handler and every path it is mounted on, so one handler can answer on
 * several paths.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

/**
 * Handlers of other parts that MonitorInstaller mounts, found through ServiceLoader
 * (META-INF/services/kd.bos.monitor.httpserver.MonitorExtendedHandlerHolder).
 */
public interface MonitorExtendedHandlerHolder {

	String[] getPaths();

	HttpHandler getHandler();
}

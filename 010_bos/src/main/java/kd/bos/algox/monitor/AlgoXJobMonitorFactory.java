/*
 * Creates one AlgoXJobMonitor at class load by reflectively instantiating a named implementation
 * class, and hands out that same instance afterwards.
 */
package kd.bos.algox.monitor;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * AlgoX Job Monitor工厂
 */
public class AlgoXJobMonitorFactory {
	
	private static AlgoXJobMonitor algoxJobMonitorInstance = createAlgoXJobMonitorInstance();
	
	private static final String className = "kd.bos.cbs.plugin.algox.AlgoXJobMonitorImpl";
	
	public static AlgoXJobMonitor getAlgoXJobMonitor(){
		return algoxJobMonitorInstance;
	}
	
	private static AlgoXJobMonitor createAlgoXJobMonitorInstance(){
		try {
			Class<?> simpleFactoryC = Class.forName(className);
			return (AlgoXJobMonitor) simpleFactoryC.newInstance();
		} catch (Exception t) {
			// Any failure becomes a not-implemented KDException; since it is thrown during static
			// initialization, loading this factory class fails with it.
			throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
		}
	}

}

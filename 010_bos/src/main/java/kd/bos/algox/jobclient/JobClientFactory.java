/*
 * Holds one JobClient, created at class load by reflectively instantiating a named class through
 * its public no-arg constructor; if that fails, the error is logged and get returns null.
 */
package kd.bos.algox.jobclient;

import org.apache.log4j.Logger;

public class JobClientFactory {
	private static Logger logger = Logger.getLogger(JobClientFactory.class);
	
	private static JobClient instance = create();
	
	public static JobClient get(){
		return instance;
	}
	
	private static JobClient create(){
		try {
			return (JobClient)Class.forName("kd.bos.algox.flink.jobclient.FlinkJobClient")
				.newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			logger.error(e);
		}
		return null;
	}
}

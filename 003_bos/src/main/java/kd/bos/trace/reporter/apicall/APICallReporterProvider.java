/*
 * Holds one shared APICallReporter, created when the class loads.
 */
package kd.bos.trace.reporter.apicall;

/**
 * <P>API调用上报器</P>
 */
public class APICallReporterProvider {
	private static final APICallReporter INSTANCE=new APICallReporter();
	
	public static APICallReporter getInstance(){
		return INSTANCE;
	}
}

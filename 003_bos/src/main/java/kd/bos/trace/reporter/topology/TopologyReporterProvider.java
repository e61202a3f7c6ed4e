/*
 * Holds one shared TopologyReporter, created at class load and returned to callers.
 */
package kd.bos.trace.reporter.topology;

public class TopologyReporterProvider {
	private static final TopologyReporter INSTANCE = new TopologyReporter();
	
	public static TopologyReporter getInstance() {
		return INSTANCE;
	}
	
}

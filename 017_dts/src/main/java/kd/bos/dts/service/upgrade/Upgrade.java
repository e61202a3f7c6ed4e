/*
 * A tracked upgrade step with a stable task id, description and runner.
 */
package kd.bos.dts.service.upgrade;

public interface Upgrade {
	
	String getUpgradeTaskId();
	
	String getDescription();

	void execute();
}

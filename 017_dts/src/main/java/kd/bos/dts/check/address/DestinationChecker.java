/*
 * Contract for probing whether a data-sync destination is reachable, and for describing it.
 */
package kd.bos.dts.check.address;

public interface DestinationChecker {

	public boolean isAvailable();
	
	public String getAddrString();
	
	public String getLastCheckInfo();
}

/*
 * Reports a business database destination as always available, with the region string as its
 * address and a fixed check message.
 */
package kd.bos.dts.check.address;

public class BusinessdbChecker implements DestinationChecker {

	private String region;
	public BusinessdbChecker(String region){
		this.region = region;
	}
	
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getAddrString() {
		return this.region;
	}

	@Override
	public String getLastCheckInfo() {
		return "BusinessdbChecker.getLastCheckInfo";
	}

}

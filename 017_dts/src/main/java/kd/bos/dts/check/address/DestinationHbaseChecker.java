/*
 * HBase destination checker that always reports unavailable and returns fixed strings; it ignores
 * the region argument.
 */
package kd.bos.dts.check.address;

public class DestinationHbaseChecker implements DestinationChecker {

	public DestinationHbaseChecker(String region){
		
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public String getAddrString() {
		return "DestinationHbaseChecker";
	}

	@Override
	public String getLastCheckInfo() {
		return "DestinationHbaseChecker.getLastCheckInfo";
	}

}

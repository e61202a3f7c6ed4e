/*
 * MongoDB destination checker that always reports available and returns fixed strings; it ignores
 * the region argument.
 */
package kd.bos.dts.check.address;

public class DestinationMongoChecker implements DestinationChecker {

	public DestinationMongoChecker(String region){
		
	}
	
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getAddrString() {
		return "DestinationMongoChecker";
	}

	@Override
	public String getLastCheckInfo() {
		return "DestinationMongoChecker.getLastCheckInfo";
	}

}

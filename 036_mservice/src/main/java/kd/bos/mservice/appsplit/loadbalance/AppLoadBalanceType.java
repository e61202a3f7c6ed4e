/*
 * Balancing types keyed by their configuration strings; type() needs an exact, case-sensitive
 * match and returns RANDOM otherwise, null included.
 */
package kd.bos.mservice.appsplit.loadbalance;

public enum AppLoadBalanceType {
	
	RANDOM("random"),
	ROUND_ROBIN("roundRobin"),
	LEAST_ACTIVE("leastActive"),
	;
	
	private String type;
	
	AppLoadBalanceType(String type) {
		this.type = type;
	}
	
	public static AppLoadBalanceType type(String type) {
		for(AppLoadBalanceType t : values()) {
			if(t.type.equals(type)) {
				return t;
			}
		}
		return RANDOM;
	}
	

}

/*
 * Carries the balancing type to a strategy; AppSplitServiceManager reads it to choose the
 * strategy, and the random strategy ignores it.
 */
package kd.bos.mservice.appsplit.loadbalance;

public class AppLoadBalanceParam {
	
	private AppLoadBalanceType loadBalanceType;

	public AppLoadBalanceParam(AppLoadBalanceType loadBalanceType) {
		this.loadBalanceType = loadBalanceType;
	}

	public AppLoadBalanceType getLoadBalanceType() {
		return loadBalanceType;
	}

	public void setLoadBalanceType(AppLoadBalanceType loadBalanceType) {
		this.loadBalanceType = loadBalanceType;
	}

}

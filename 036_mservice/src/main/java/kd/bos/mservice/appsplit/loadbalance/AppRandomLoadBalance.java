/*
 * Picks a uniformly random element using one shared SecureRandom; an empty list makes nextInt
 * throw, so callers must pass at least one.
 */
package kd.bos.mservice.appsplit.loadbalance;

import java.security.SecureRandom;
import java.util.List;

public class AppRandomLoadBalance implements AppLoadBalance {
	
	private static final SecureRandom random = new SecureRandom();

	@Override
	public <T> T select(List<T> list, AppLoadBalanceParam appLoadBalanceParam) {
		return list.get(random.nextInt(list.size()));
	}

}

/*
 * Strategy that chooses one element from a non-empty candidate list.
 */
package kd.bos.mservice.appsplit.loadbalance;

import java.util.List;

@FunctionalInterface
public interface AppLoadBalance {
	<T> T select(List<T> list, AppLoadBalanceParam appLoadBalanceParam);
}

/*
 * Immutable holder of five settings. The with* checks treat a limit of zero or more as active, so
 * -1 turns that limit off while 0 is still checked.
 */
package kd.bos.audit;

import java.io.Serializable;

/**
 * Limits of one cost item: call times, total cost and single maximum cost (ms). A negative limit
 * is not checked.
 */
public class CostThreshold implements Serializable {

	private static final long serialVersionUID = 2391417750418711387L;

	private final int times;
	private final long costs;
	private final long maxCost;
	private final boolean warnningImmediately;
	private final boolean throwException;

	public CostThreshold(int times, long costs, long maxCost, boolean warnningImmediately, boolean throwException) {
		this.times = times;
		this.costs = costs;
		this.maxCost = maxCost;
		this.warnningImmediately = warnningImmediately;
		this.throwException = throwException;
	}

	public int getTimes() {
		return times;
	}

	public long getCosts() {
		return costs;
	}

	public long getMaxCost() {
		return maxCost;
	}

	public boolean withTimes() {
		return times >= 0;
	}

	public boolean withCosts() {
		return costs >= 0;
	}

	public boolean withMaxCost() {
		return maxCost >= 0;
	}

	public boolean isWarnningImmediately() {
		return warnningImmediately;
	}

	public boolean isThrowException() {
		return throwException;
	}

	@Override
	public String toString() {
		// Joined with commas in constructor order, e.g. new CostThreshold(10, 500, -1, false,
		// true) prints "10,500,-1,false,true".
		return times + "," + costs + "," + maxCost + "," + warnningImmediately + "," + throwException;
	}
}

/*
 * Immutable, serializable pair of inclusive id bounds, such as the day range that IDGenner
 * computes.
 */
package kd.bos.id;

import java.io.Serializable;

/**
 * The ids from minId to maxId, both included.
 */
public class IDRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long minId;
	private final long maxId;

	public IDRange(long minId, long maxId) {
		this.minId = minId;
		this.maxId = maxId;
	}

	public long getMinId() {
		return minId;
	}

	public long getMaxId() {
		return maxId;
	}

	@Override
	public String toString() {
		return "IDRange[" + minId + ", " + maxId + "]";
	}
}

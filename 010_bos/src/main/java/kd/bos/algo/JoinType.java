/*
 * Names the five join kinds. getName appends "Join" to the constant's name, so LEFT gives
 * "LEFTJoin".
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Kind of a join.
 */
@SdkPublic
public enum JoinType {
	INNER, LEFT, RIGHT, FULL, CROSS;

	/**
	 * Name of the join, as datasets are named after it.
	 */
	public String getName() {
		return name() + "Join";
	}
}

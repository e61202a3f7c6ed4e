/*
 * Contract for one condition-tree node that yields true or false against an executor.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

public interface Evalor {
	public boolean eval(PrimaryExecutor pe);
}

/*
 * Unchecked, so it passes out of cost-record code without throws clauses along the way.
 */
package kd.bos.audit;

/**
 * Thrown when a cost item set to throw goes over its threshold.
 */
public class OverCostException extends RuntimeException {

	private static final long serialVersionUID = -1565939398616366386L;

	public OverCostException(String message) {
		super(message);
	}
}

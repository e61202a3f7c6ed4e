/*
 * Narrows close so it throws no checked exception, so try-with-resources needs no catch.
 */
package kd.bos.audit;

/**
 * An open cost record: closing it charges the elapsed time to its cost items.
 */
@FunctionalInterface
public interface Auditable extends AutoCloseable {

	@Override
	void close();
}

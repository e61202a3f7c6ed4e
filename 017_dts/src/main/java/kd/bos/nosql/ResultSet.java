/*
 * Forward-only reading: next advances one row and returns false at the end.
 */
package kd.bos.nosql;

/**
 * Rows of a query, read one after another.
 */
public interface ResultSet {

	boolean next();

	Object getValue(String name);
}

/*
 * close is redeclared without AutoCloseable's checked exception, so try-with-resources around a
 * batch needs no catch block.
 */
package kd.bos.db;

/**
 * A prepared SQL run as one batch of parameter rows (DB.prepareBatch): a row is set with
 * setParam (0-based) or given to addBatch.
 */
public interface PreparedBatch extends AutoCloseable {

	void setParam(int index, Object value);

	void addBatch(Object... params);

	int[] executeBatch();

	@Override
	void close();
}

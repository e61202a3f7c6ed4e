/*
 * A static front for one CommonParameterFiller shared by all calls. fill binds a whole parameter
 * list, set binds one value at one position with a given SQL type, and BatchSetter fills rows
 * through the batch variant of the same filler.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.parameter.AbstractParameterFiller;
import kd.bos.xdb.parameter.CommonParameterFiller;
import kd.bos.xdb.parameter.batch.CommonBatchFiller;

/**
 * Binds parameters with the common filler; expand spreads array and iterable values over
 * consecutive placeholders, as the sharded SQL's rewritten IN lists need.
 */
public class ParameterSetter {

	private static final AbstractParameterFiller filler = new CommonParameterFiller();

	public static void fill(boolean expand, PreparedStatement ps, Object... params) throws SQLException {
		filler.fill(expand, ps, params);
	}

	/**
	 * dataType is a java.sql.Types code.
	 */
	public static void set(PreparedStatement ps, Object value, int index, int dataType) throws SQLException {
		filler.set(ps, value, index, dataType);
	}

	/**
	 * Adds each filled row to the statement's batch.
	 */
	public static class BatchSetter extends CommonBatchFiller {
		/**
		 * expand has the same meaning here as in fill.
		 */
		public BatchSetter(boolean expand, PreparedStatement ps) {
			super(expand, ps);
		}
	}
}

/*
 * Contract for merge engines: merge returns a JDBC ResultSet, while doMerge builds the MergeSet of
 * combined results.
 */
package kd.bos.xdb.mergeengine;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;

public interface MergeEngine {

	ResultSet merge(ExecutionContext executionContext) throws SQLException;

	MergeSet doMerge(ExecutionContext executionContext) throws SQLException;
	
}

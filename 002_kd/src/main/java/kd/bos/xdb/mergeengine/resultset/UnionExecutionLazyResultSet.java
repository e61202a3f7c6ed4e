/*
 * Keeps one MergedResultSet slot per branch, filled by open() as cur advances. getMergeSet()
 * returns the branch at cur, next() moves across branches, and close() closes every slot that was
 * opened.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.MergeEngineFactory;

/**
 * Reads the branches of a union one after another as a single forward cursor. A branch is run
 * and merged across its shards, by the merge engine its own sharding result calls for, only when
 * the cursor reaches it.
 */
public class UnionExecutionLazyResultSet {

	private final ExecutionContext[] executionContexts;

	private final MergedResultSet[] mergeSets;

	/**
	 * -1 until the first branch opens, then the index of the branch being read; it never goes
	 * back.
	 */
	private int cur = -1;

	public UnionExecutionLazyResultSet(ExecutionContext[] executionContexts) {
		this.executionContexts = executionContexts;
		this.mergeSets = new MergedResultSet[executionContexts.length];
	}

	/**
	 * The current branch's rows, opening the first branch on first use. Its columns are 1-based,
	 * as in JDBC.
	 */
	public MergedResultSet getMergeSet() throws SQLException {
		if (cur < 0) {
			open(0);
		}
		return mergeSets[cur];
	}

	private void open(int i) throws SQLException {
		ExecutionContext executionContext = executionContexts[i];
		MergeSet ms = MergeEngineFactory.get(executionContext.getShardingResult()).doMerge(executionContext);
		mergeSets[i] = new MergedResultSet(ms, ms.getMetaData());
		cur = i;
	}

	public boolean next() throws SQLException {
		MergedResultSet rs = getMergeSet();
		// Empty branches are passed over: with branches of 0, 0 and 2 rows, the first call opens
		// all three and returns true on the third.
		while (!rs.next()) {
			// A used-up branch is closed at once, which releases its connections.
			rs.close();
			// Past the last branch cur stays on it, so getMergeSet() then returns that spent
			// branch.
			if (cur + 1 >= executionContexts.length) {
				return false;
			}
			open(cur + 1);
			rs = mergeSets[cur];
		}
		return true;
	}

	public void close() throws SQLException {
		for (MergedResultSet rs : mergeSets) {
			if (rs != null) {
				rs.close();
			}
		}
	}
}

/*
 * Base for merge engines: merge asks the subclass's doMerge for a MergeSet and wraps it in a JDBC
 * ResultSet whose close also closes an AutoCloseSet, and topDecorate lets subclasses apply a row
 * limit as the last step.
 */
package kd.bos.xdb.mergeengine;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.merge.WrapCloseResultSet;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.limit.LimitMerger;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

public abstract class AbstractMergeEngine implements MergeEngine {

	@Override
	public ResultSet merge(ExecutionContext executionContext) throws SQLException {
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		// The close callback passes rollback false, so closing the returned ResultSet releases
		// resources without rolling anything back.
		return wrapCloseResultSet(doMerge(executionContext), () -> close(autoCloseSet, false));
	}

	protected ResultSet wrapCloseResultSet(MergeSet ms, AutoCloseable onClose) throws SQLException {
		MergedResultSet rs = new MergedResultSet(ms, ms.getMetaData());
		return new WrapCloseResultSet(rs, onClose);
	}

	protected void close(AutoCloseSet autoCloseSet, boolean rollback) throws SQLException {
		autoCloseSet.close(rollback);
	}

	protected MergeSet topDecorate(SelectFeature sf, MergeSet ms, MergeFeatureSpan mspan) {
		if (sf != null && sf.hasLimit()) {
			return new LimitMerger(ms, sf).merge(mspan);
		}
		return ms;
	}
}

/*
 * Created with the table name before the lookup; the caller supplies the outcome afterwards
 * through setExists, which toString prints.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * A table lookup; exists is set when the table was found.
 */
public final class ExistsTableSpan extends ActionSpan implements ShardingSpan {
	private final String table;
	/**
	 * Not final because it is set after construction; reads false if setExists is never called.
	 */
	private boolean exists;

	public ExistsTableSpan(String table) {
		this.table = table;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + ' ' + table + " exists=" + exists;
	}
}

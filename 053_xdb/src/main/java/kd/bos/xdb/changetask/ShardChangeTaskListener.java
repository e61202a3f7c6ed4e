/*
 * Declares the callback for a sharding task change and two helpers that encode and decode the
 * value sent between nodes. currentKey joins tenant, account, record name and the current time
 * with newlines, taking them from the request context. fromKey splits that text back into a
 * ShardChangeTaskInfo.
 */
package kd.bos.xdb.changetask;

import kd.bos.db.RequestContextInfo;

/**
 * Told of the sharding task changes of every node. The value passed between the nodes is
 * tenant, account, record name and time, one a line.
 */
public interface ShardChangeTaskListener {

	void onReceiveChangeTask(ShardChangeTaskInfo info);

	/**
	 * The value for a change of the record in the current tenant account; the time makes each
	 * value new.
	 */
	static String currentKey(String recordName) {
		// A request context must be set on the current thread, since tenant and account come from
		// it.
		RequestContextInfo rc = RequestContextInfo.get();
		return rc.getTenantId() + '\n' + rc.getAccountId() + '\n' + recordName + '\n' + System.currentTimeMillis();
	}

	static ShardChangeTaskInfo fromKey(String key) {
		// Exactly four parts are required, so a record name containing a newline gives five and is
		// rejected. Example: "t\na\nr\n5" gives time 5, and a time that is not a number throws
		// NumberFormatException.
		String[] s = key.split("\n");
		if (s.length != 4) {
			throw new IllegalArgumentException("Not a shard change task value: " + key);
		}
		return new ShardChangeTaskInfo(s[0], s[1], s[2], Long.parseLong(s[3]));
	}
}

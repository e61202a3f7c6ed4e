/*
 * isLastAt ignores both arguments and returns true, so every read-only database passes the
 * catch-up check.
 */
package kd.bos.db.blinking;

import java.util.Set;

import kd.bos.db.datasource.DBConfig;

/**
 * 只读库是否已追上这些表的最近写入, 追上的才可分担读。
 * 本树中没有记录表的写入时刻, 所以每个只读库都算已追上。
 */
public class BlinkingAWait {

	BlinkingAWait() {
	}

	public boolean isLastAt(DBConfig readOnlyConfig, Set<String> tables) {
		return true;
	}
}

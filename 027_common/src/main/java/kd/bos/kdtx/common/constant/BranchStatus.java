/*
 * Lists the lifecycle states of a branch transaction as codes 1 to 8 with fixed English names. It
 * implements Status so it can be handled alongside GlobalTxStatus. get maps a stored code back to
 * its constant through a map filled once at class initialisation.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

public enum BranchStatus implements Status {
	PREPARING(1, "Preparing"),
	COMMITTING(2, "Committing"),
	ROLLBACKING(3, "RollBacking"),
	COMMITTED(4, "Committed"),
	ROLLBACKED(5, "RollBacked"),
	ROLLBACK_FAILED(6, "RollbackFailed"),
	COMMIT_FAILED(7, "CommitFailed"),
	DISCARD(8, "Discard");

	private int code;

	private String name;

	private static final Map<Integer, BranchStatus> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final BranchStatus status : values()) {
			MAP.put(status.code, status);
		}
	}

	BranchStatus(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public int getCode() {
		return this.code;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Throws IllegalArgumentException for 0, 9 or any other unlisted code, and the message names
	 * ServiceStatus.
	 */
	public static BranchStatus get(final int code) {
		final BranchStatus status = MAP.get(code);
		if (status == null) {
			throw new IllegalArgumentException("Unknown ServiceStatus[" + code + "]");
		}
		return status;
	}
}

/*
 * Lists the states of a global transaction as codes 0 to 7 with resource-backed names, and
 * implements Status. Besides code lookup, it offers three fixed groupings of states: the two
 * accepted by compensateEnable, the wider array from getCompensateEnable, and the finished pair
 * from getFinished.
 */
package kd.bos.kdtx.common.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;

public enum GlobalTxStatus implements Status {
	/**
	 * Not Found the txId that you have inputed.
	 */
	NOT_FOUND(0, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusNotFound", "事务未开启")),
	PREPARING(1, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusPreparing", "分支事务执行中")),
	COMMITTING(2, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusCommitting", "事务提交中")),
	ROLLBACKING(3, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusRollbacking", "事务回滚中")),
	COMMITTED(4, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusCommitted", "事务已提交")),
	ROLLBACKED(5, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusRollbacked", "事务已回滚")),
	ROLLBACK_FAILED(6, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusRollbackFailed", "事务回滚失败")),
	COMMIT_FAILED(7, BosRes.get(Text.PROJECT_NAME, "GlobalTxStatusCommittedFailed", "事务提交失败")),;

	private int code;

	private String name;

	private static final Map<Integer, GlobalTxStatus> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final GlobalTxStatus status : values()) {
			MAP.put(status.code, status);
		}
	}

	GlobalTxStatus(final int code, final String name) {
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
	 * Any code outside 0 to 7 throws, so code 0 yields NOT_FOUND rather than an exception.
	 */
	public static GlobalTxStatus get(final int code) {
		final GlobalTxStatus status = MAP.get(code);
		if (status == null) {
			throw new IllegalArgumentException("Unknown GlobalStatus[" + code + "]");
		}
		return status;
	}

	/**
	 * Returns true only for 7 (COMMIT_FAILED) and 6 (ROLLBACK_FAILED); for example, 2 (COMMITTING)
	 * gives false. The list is rebuilt on each call.
	 */
	public static boolean compensateEnable(int code) {
		final List<Integer> compensates = Arrays.asList(GlobalTxStatus.COMMIT_FAILED.getCode(), GlobalTxStatus.ROLLBACK_FAILED.getCode());
		return compensates.contains(code);
	}

	/**
	 * Delegates by code, so a null status throws NullPointerException.
	 */
	public static boolean compensateEnable(GlobalTxStatus status) {
		return compensateEnable(status.getCode());
	}

	/**
	 * Returns a new array on each call, so callers may change it. It adds the in-progress
	 * COMMITTING and ROLLBACKING to the two failed states that compensateEnable accepts.
	 */
	public static GlobalTxStatus[] getCompensateEnable() {
		return new GlobalTxStatus[]{GlobalTxStatus.COMMITTING, GlobalTxStatus.COMMIT_FAILED, GlobalTxStatus.ROLLBACKING, GlobalTxStatus.ROLLBACK_FAILED};
	}

	/**
	 * Holds the two states reached after a completed commit or rollback; neither failed state is
	 * included, and a new array is returned each time.
	 */
	public static GlobalTxStatus[] getFinished() {
		return new GlobalTxStatus[]{COMMITTED, ROLLBACKED};
	}

}

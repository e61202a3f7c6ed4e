/*
 * Maps each transaction action to a fixed integer code and a display name resolved through BosRes
 * from the bos_kdtx_common resource project, with the Chinese text as the default. A static map,
 * built once from values(), turns codes back into constants, and get rejects any code that no
 * constant holds.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * Codes are grouped by tens, with neighbours such as 21, 22, 41 and 61 for variants, and
 * declaration order does not follow code order, so lookups must go through the map and not
 * ordinal().
 */
public enum ActionType {
	TX_BEGIN(10, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxBegin", "开启事务")),
	BRANCH_REGISTER(20, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchRegister", "分支事务注册")),
	BRANCH_REPORT(21, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchReport", "分支事务上报")),

	BRANCH_TRY(22, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchTry", "分支事务try")),

	TX_COMMIT(30, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxCommit", "事务提交")),
	BRANCH_COMMIT(40, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchCommit", "分支事务提交")),

	BRANCH_COMMIT_TCC(41, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchCommitTCC", "分支事务confirm")),

	TX_ROLLBACK(50, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxRollback", "事务回滚")),

	BRANCH_ROLLBACK(60, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchRollback", "分支事务回滚")),

	BRANCH_ROLLBACK_TCC(61, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchRollback", "分支事务cancel")),

	TX_COMPENSATE(70, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxCompensate", "事务补偿")),

	CASCADE_BRANCH_REGISTER(80, BosRes.get(Text.PROJECT_NAME, "ActionTypeCascadeBranchRegister", "级联分支事务注册")),
	CASCADE_BRANCH_COMMIT(90, BosRes.get(Text.PROJECT_NAME, "ActionTypeCascadeBranchCommit", "级联分支事务提交")),

	SET_BUSINESS_INFO(11,BosRes.get(Text.PROJECT_NAME, "ActionTypeSetBusinessInfo", "设置业务信息")),
	TX_EXECUTE_DIRECT(12,BosRes.get(Text.PROJECT_NAME, "ActionTypeExecuteDirect", "分支事务执行")),
	MESSAGE_CONSUMER(14, BosRes.get(Text.PROJECT_NAME, "MessageConsumer", "消息消费"));


	private int code;

	private String name;

	private static final Map<Integer, ActionType> MAP;

	static {
		// The map is filled here rather than in the constructor because static fields are not yet
		// initialised while enum constants are being built; if two constants shared a code, the
		// later one would win.
		MAP = new HashMap<>(values().length);
		for (final ActionType enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	ActionType(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public static ActionType get(final int code) {
		final ActionType enumVal = MAP.get(code);
		if (enumVal == null) {
			// A code not listed, such as 13, throws here instead of returning null.
			throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
		}
		return enumVal;
	}
}

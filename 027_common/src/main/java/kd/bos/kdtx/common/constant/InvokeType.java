/*
 * Names each kind of call with an integer code and a lower-case snake-case name, and sorts the
 * kinds into transaction-level and branch-level groups. A map built once at class initialisation
 * turns codes back into constants. get throws for codes that no constant holds, such as 9.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

public enum InvokeType {
	TX_BEGIN(1, "tx_begin"),
	PREPARE(2, "prepare"),
	BRANCH_REGISTER(3, "branch_register"),
	TX_COMMIT(4, "tx_commit"),
	BRANCH_COMMIT(5, "branch_commit"),
	TX_ROLLBACK(6, "tx_rollback"),
	BRANCH_ROLLBACK(7, "branch_rollback"),
	BRANCH_REPORT(8, "branch_report"),
	MANUAL_COMPENSATE(10, "manual_compensate"),
	CASCADE_BRANCH_REGISTER(11, "cascade_branch_register"),
	/**
	 * 设置自定义业务信息
	 */
	SET_BUSINESS_INFO(12, "set_business_info");


	private int code;

	private String name;

	private static final Map<Integer, InvokeType> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final InvokeType enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	InvokeType(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public static InvokeType get(final int code) {
		final InvokeType enumVal = MAP.get(code);
		if (enumVal == null) {
			throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
		}
		return enumVal;
	}

	/**
	 * Returns true when the type falls in either group; MANUAL_COMPENSATE and null belong to
	 * neither and give false.
	 */
	public static boolean assertInvokeType(InvokeType invokeType) {
		return isTxType(invokeType) || isBranchType(invokeType);
	}

	/**
	 * The branch-level group is exactly PREPARE, BRANCH_COMMIT and BRANCH_ROLLBACK.
	 */
	public static boolean isBranchType(InvokeType invokerType) {
		return InvokeType.PREPARE == invokerType || InvokeType.BRANCH_COMMIT == invokerType || InvokeType.BRANCH_ROLLBACK == invokerType;
	}

	/**
	 * The transaction-level group includes BRANCH_REGISTER, BRANCH_REPORT and
	 * CASCADE_BRANCH_REGISTER, even though their names begin with branch or cascade.
	 */
	public static boolean isTxType(InvokeType invokerType) {
		return InvokeType.TX_BEGIN == invokerType || InvokeType.BRANCH_REGISTER == invokerType
				|| InvokeType.BRANCH_REPORT == invokerType || InvokeType.TX_COMMIT == invokerType
				|| InvokeType.TX_ROLLBACK == invokerType || InvokeType.CASCADE_BRANCH_REGISTER == invokerType || InvokeType.SET_BUSINESS_INFO == invokerType;
	}
}

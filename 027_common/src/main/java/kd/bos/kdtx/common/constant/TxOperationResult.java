/*
 * Encodes an operation result as 1 for success, -1 for failure and 0 for unknown, each with a
 * resource-backed name. A map built at class initialisation turns a stored code back into its
 * constant.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * 事务（补偿）操作结果
 * -1     ：操作失败
 * 1      ：操作成功
 */
public enum TxOperationResult {
	SUCCESS(1,BosRes.get(Text.PROJECT_NAME,"TxOperationResultSuccess", "成功")),
	FAIL(-1, BosRes.get(Text.PROJECT_NAME,"TxOperationResultFail", "失败")),
	UNKNOWN(0,BosRes.get(Text.PROJECT_NAME,"TxOperationResultUnknown", "未知")),
	;

	private int code;

	private String name;

	private static final Map<Integer, TxOperationResult> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final TxOperationResult enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	TxOperationResult(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * get(0) returns UNKNOWN, while any code other than -1, 0 or 1 throws
	 * IllegalArgumentException, so a result stored under another value cannot be read back.
	 */
	public static TxOperationResult get(final int code) {
		final TxOperationResult enumVal = MAP.get(code);
		if (enumVal == null) {
			throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
		}
		return enumVal;
	}
}

/*
 * Pairs each TCC phase with a code, a method name and a parameter count, and looks up phases by
 * code through a map filled at class initialisation.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

public enum TCCMethod {
	TRY(1, "doTry",1),

	CONFIRM(2, "doConfirm",2),

	CANCEL(3, "doCancel",1),
	;

	private int code;

	private String name;

	/**
	 * The count per phase is 1 for doTry and doCancel and 2 for doConfirm.
	 */
	private int methodParamCount;

	private static final Map<Integer, TCCMethod> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final TCCMethod enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	TCCMethod(final int code, final String name,int methodParamCount) {
		this.code = code;
		this.name = name;
		this.methodParamCount=methodParamCount;
	}

	public int getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public int getMethodParamCount() { return this.methodParamCount;}

	/**
	 * Any code other than 1, 2 or 3 throws; for example, get(2) returns CONFIRM, whose parameter
	 * count is 2.
	 */
	public static TCCMethod get(final int code) {
		final TCCMethod enumVal = MAP.get(code);
		if (enumVal == null) {
			throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
		}
		return enumVal;
	}
}

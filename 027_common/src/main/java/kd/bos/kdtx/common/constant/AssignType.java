/*
 * Holds the single assignment type ASSIGN_SCENE, with code 0 and a resource-backed name, plus a
 * code lookup map built at class initialisation.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

public enum AssignType {
	ASSIGN_SCENE(0, BosRes.get(Text.PROJECT_NAME, "assign_scene", "事务场景"));

	private int code;

	private String name;

	private static final Map<Integer, AssignType> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final AssignType enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	AssignType(final int code, final String name) {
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
	 * Unlike the other code lookups in this package, this one returns null for any code other than
	 * 0 instead of throwing, so callers must check the result.
	 */
	public static AssignType get(final int code) {
		final AssignType enumVal = MAP.get(code);
		return enumVal;
	}
}

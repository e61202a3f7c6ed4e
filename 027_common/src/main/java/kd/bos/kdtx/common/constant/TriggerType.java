/*
 * Lists four trigger kinds (normal, manual, task and automatic compensation) as codes 1 to 4, with
 * resource-backed names fixed when the class initialises. get turns a code back into its constant
 * through a map built once, and throws IllegalArgumentException for any other code, such as 0 or
 * 5.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

public enum TriggerType {
	NORMAL(1, BosRes.get(Text.PROJECT_NAME, "TriggerTypeNormal", "正常流程")),
	MANUALLY(2, BosRes.get(Text.PROJECT_NAME, "TriggerTypeManually", "人工补偿")),
	TASK(3, BosRes.get(Text.PROJECT_NAME, "TriggerTypeTask", "定时任务")),
	AUTO_COMPENSATE(4, BosRes.get(Text.PROJECT_NAME, "TriggerTypeAutoCompensate", "自动补偿")),;

	private int code;

	private String name;

	private static final Map<Integer, TriggerType> MAP;

	static {
		MAP = new HashMap<>(values().length);
		for (final TriggerType enumVal : values()) {
			MAP.put(enumVal.code, enumVal);
		}
	}

	TriggerType(final int code, final String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public static TriggerType get(final int code) {
		final TriggerType enumVal = MAP.get(code);
		if (enumVal == null) {
			throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
		}
		return enumVal;
	}
}

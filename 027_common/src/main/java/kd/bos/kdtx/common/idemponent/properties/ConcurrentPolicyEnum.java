/*
 * Lists what to do when the same idempotent key is met while it is already in progress. Each
 * constant pairs a localizable display name with a string code from "0" to "2".
 */
package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.kdtx.common.idemponent.consts.MultiLangEnumBridge;

/**
 * <p>
 * 并发策略
 * </p>
 *
 */
public enum ConcurrentPolicyEnum {

    /**
     * 快速返回
     */
    QUICK_RETURN(new MultiLangEnumBridge("快速返回", "ConcurrentPolicyEnum_0", "bos-kdtx-common"), "0"),

    /**
     * 快速异常
     */
    QUICK_EXCEPTION(new MultiLangEnumBridge("快速异常", "ConcurrentPolicyEnum_1", "bos-kdtx-commen"), "1"),

    /**
     * 返回执行结果
     */
    COPY_EXECUTE_RESULT(new MultiLangEnumBridge("返回执行结果", "ConcurrentPolicyEnum_2", "bos-kdtx-commen"), "2");

    private MultiLangEnumBridge bridge;
    private String              value;

    ConcurrentPolicyEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The name is loaded through the bridge on each call rather than kept in a field.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The code is the stored value and is separate from ordinal(), so constants can be reordered
     * without changing it.
     */
    public String getValue() {
        return value;
    }
}

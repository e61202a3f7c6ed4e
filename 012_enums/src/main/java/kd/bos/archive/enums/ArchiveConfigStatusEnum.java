/*
 * Maps the stored codes "0" and "1" to a disabled and an enabled constant, each with a bridge for
 * its display text; from resolves a stored code back to a constant.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveConfigStatusEnum {
    DISABLE("0", new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigStatusEnum_0", "禁用")),
    ENABLE("1", new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigStatusEnum_1", "启用"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Exact match on the code: "1" gives ENABLE, "0" gives DISABLE, and anything else, such as
     * "2", "true" or null, gives null.
     */
    public static ArchiveConfigStatusEnum from(String key) {
        for (ArchiveConfigStatusEnum type : ArchiveConfigStatusEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}

/*
 * Maps the stored codes "0", "1" and "2" to three condition-type constants, each holding a bridge
 * that supplies its display text. Callers turn a stored code back into a constant with from, and
 * read the code or the text through the two getters.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveConfigConditionTypeEnum {
    DEFAULT("0",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigConditionTypeEnum_0", "默认")),
    ENTITYPLUGIN("1",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigConditionTypeEnum_1", "实体插件")),
    TABLEPLUGIN("2",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigConditionTypeEnum_2", "表插件"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigConditionTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Scans the constants in declaration order and returns the first whose code equals key, so "2"
     * gives TABLEPLUGIN; an unknown code or null gives null.
     */
    public static ArchiveConfigConditionTypeEnum from(String key) {
        for (ArchiveConfigConditionTypeEnum type : ArchiveConfigConditionTypeEnum.values()) {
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

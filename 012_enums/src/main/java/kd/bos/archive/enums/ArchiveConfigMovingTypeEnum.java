/*
 * Maps the stored codes "0", "1" and "2" to three moving-type constants, each holding a bridge for
 * its display text. Callers resolve a stored code with from and read the code or the text through
 * the getters.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigMovingTypeEnum {
    ARCHIVE("0",
        new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigMovingTypeEnum_0", "归档")),
    CLEAR("1",
        new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigMovingTypeEnum_1", "清理")),
    SYNC("2",
            new MultiLangEnumBridge("bos-xdb-manager", "ArchiveConfigMovingTypeEnum_2", "同步"));

    /**
     * Code persisted for this constant; it is set only in the constructor.
     */
    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigMovingTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Walks the constants in order and returns the one whose code matches exactly, so "1" gives
     * CLEAR; unmatched or null input returns null.
     */
    public static ArchiveConfigMovingTypeEnum from(String key) {
        for (ArchiveConfigMovingTypeEnum type : ArchiveConfigMovingTypeEnum.values()) {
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

/*
 * Maps the stored codes "same", "cross" and "clean" to three sub-task kinds, each holding a bridge
 * for its display text. from turns a stored code into a constant, and the getters give the code
 * and the text.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveSubTaskTypeEnum {

    SAME("same",
            new MultiLangEnumBridge("bos-archive", "ArchiveSubTaskTypeEnum_0", "同库迁移")),
    CROSS("cross",
            new MultiLangEnumBridge("bos-archiver", "ArchiveSubTaskTypeEnum_1", "跨库迁移")),
    CLEAN("clean",
            new MultiLangEnumBridge("bos-archiver", "ArchiveSubTaskTypeEnum_2", "数据清理"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveSubTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Only the three lower-case codes match; "Same", "" or null all return null.
     */
    public static ArchiveSubTaskTypeEnum from(String key) {
        for (ArchiveSubTaskTypeEnum type : ArchiveSubTaskTypeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Resolves the text through the bridge on every call rather than storing it in the constant.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}

/*
 * Maps five stored string codes to task-type constants, each holding a bridge for its display
 * text. from resolves a stored code to its constant, and each constant reports its code and text
 * through the getters.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskTypeEnum {
    ARCHIVE("archive",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskTypeEnum_0", "转储")),
    UNARCHIVE("unarchive",
            new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_1", "反归档")),
    DATASYNC("datasync",
            new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_2", "数据同步")),
    DATACLEAN("dataclean",
            new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_3", "清除")),
    ARCHIVESYNC("archivesync",
            new MultiLangEnumBridge("bos-archiver", "ArchiveTaskTypeEnum_4", "数据同步"));

    /**
     * Code persisted for the task type, assigned once by the constructor.
     */
    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Scans in declaration order for an exact match, so "datasync" gives DATASYNC and
     * "archivesync" gives ARCHIVESYNC; an unknown code or null returns null.
     */
    public static ArchiveTaskTypeEnum from(String key) {
        for (ArchiveTaskTypeEnum type : ArchiveTaskTypeEnum.values()) {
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
     * Loads the text through the bridge each time it is called.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}

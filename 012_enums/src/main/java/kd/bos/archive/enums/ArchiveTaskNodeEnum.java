/*
 * Names eleven task nodes, each keyed by its constant name in lower case and paired with a bridge
 * for its display text. from resolves a stored node code to its constant, and the getters return
 * the code and the text.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskNodeEnum {
    /**
     * Declaration order fixes ordinal() and the order of values(), which from also scans; it does
     * not follow the numeric suffixes of the resource keys, so reordering these lines changes
     * ordinals but no codes.
     */
    TBSTRUCTCHK("tbstructchk", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_0", "结构迁移")),
    PKINSERT("pkinsert", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_1", "数据筛选")),
    DATAMIGRATE("datamigrate", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_6", "数据归档")),
    TEMPCLEAN("tempclean", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_4", "临时数据清理")),
    TASKSTART("taskstart", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_8", "归档开始")),
    CASCADEBARRIER("cascadebarrier", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_9", "级联等待")),
    TASKEND("taskend", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_7", "归档结束")),
    DATAMOVE("datamove", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_2", "同库迁移")),
    DATACLEAN("dataclean", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_5", "数据清除")),
    CROSSMOVE("crossmove", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_3", "跨库转储")),
    SYNCMOVE("syncmove", new MultiLangEnumBridge("bos-archive", "ArchiveTaskNodeEnum_10", "同步迁移"));

    /**
     * Code for this node, set only in the constructor.
     */
    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Returns the first constant whose code equals key; "crossmove" is found as the tenth constant
     * checked, and an unknown code or null returns null.
     */
    public static ArchiveTaskNodeEnum from(String key) {
        for (ArchiveTaskNodeEnum type : ArchiveTaskNodeEnum.values()) {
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

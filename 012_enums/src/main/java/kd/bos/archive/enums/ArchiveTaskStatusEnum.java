/*
 * Maps the stored codes "0" to "7" to eight task states, each holding a bridge for its display
 * text. from turns a stored code into a state, and the getters give the code to persist and the
 * text to show.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum ArchiveTaskStatusEnum {
    /**
     * Each code happens to equal the constant's ordinal as a string, "0" for UNEXECUTED through
     * "7" for CASCADE, but lookup goes by the code, so moving a line keeps its code while its
     * ordinal shifts.
     */
    UNEXECUTED("0",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_0", "待执行")),
    EXECUTING("1",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_1", "执行中")),
    SUCCESS("2",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_2", "成功")),
    FAILED("3",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_3", "失败")),
    TERMINATED("4",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_4", "已终止")),
    PAUSE("5",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_5", "暂停中")),
    SUSPENDED("6",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_6", "已暂停")),
    CASCADE("7",
            new MultiLangEnumBridge("bos-archive", "ArchiveTaskStatusEnum_7", "级联等待"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }


    /**
     * Matching is exact on the string, so "3" gives FAILED while " 3", "03" or null return null
     * rather than a state.
     */
    public static ArchiveTaskStatusEnum from(String key) {
        for (ArchiveTaskStatusEnum taskEnum : ArchiveTaskStatusEnum.values()) {
            if (taskEnum.key.equals(key)) {
                return taskEnum;
            }
        }
        return null;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Display text is loaded through the bridge on each call.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}

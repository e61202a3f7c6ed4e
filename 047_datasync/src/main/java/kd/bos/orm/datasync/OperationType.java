/*
 * Lists the four change kinds, each with the lower-case name that DataSyncAgent writes into a
 * message.
 */
package kd.bos.orm.datasync;

/**
 * 数据变更类型, 名称即同步消息的optype
 */
public enum OperationType {

    INSERT("insert"), UPDATE("update"), DELETE("delete"), DDL("ddl");

    private final String name;

    OperationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Operation kinds for op logs; each one's description text is what DbOpLogger stores in the
 * FOPTYPE column.
 */
package kd.bos.eye.api.oplog;

/**
 * 操作类型
 */
public enum OpType {
    OPEN("打开"),
    ADD("新增"),
    EDIT("修改"),
    DELETE("删除"),
    EXECUTE("执行");

    private final String typeDescription;

    OpType(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}

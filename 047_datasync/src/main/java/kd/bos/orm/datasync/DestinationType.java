/*
 * Lists the sync destinations, each tied to the lower-case name that config rows hold.
 */
package kd.bos.orm.datasync;

/**
 * 同步目标类型(t_dts_datasyncconfig.fdestinationtype)
 */
public enum DestinationType {

    FULLTEXT("fulltext"), MONGODB("mongodb"), HBASE("hbase"), BUSINESSDB("businessdb");

    private final String name;

    DestinationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 按名称取值(不区分大小写), 未知或空值返回null
     */
    public static DestinationType getType(String name) {
        // Scans the four constants in order. For example "MongoDB" matches MONGODB, and null
        // matches nothing because equalsIgnoreCase returns false for it.
        for (DestinationType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}

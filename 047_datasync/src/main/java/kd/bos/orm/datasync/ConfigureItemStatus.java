/*
 * Lists the states a sync rule can have, matched by the exact constant names stored in the status
 * column.
 */
package kd.bos.orm.datasync;

/**
 * 同步规则状态(t_dts_datasyncconfig.fstatus)
 */
public enum ConfigureItemStatus {

    prepare, working, suspend, stopped, prepareError;

    public String getName() {
        return name();
    }

    /**
     * 按状态名取值, 未知或空值返回null
     */
    public static ConfigureItemStatus getType(String name) {
        // A case-sensitive linear match: "Working" or null gives null, not working.
        for (ConfigureItemStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return null;
    }
}

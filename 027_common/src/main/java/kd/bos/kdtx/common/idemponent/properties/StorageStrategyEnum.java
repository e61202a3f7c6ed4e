/*
 * Chooses where idempotency records are kept, in the database or in Redis, each with a string
 * code.
 */
package kd.bos.kdtx.common.idemponent.properties;

/**
 * <p>
 * 存储策略
 * </p>
 *
 */
public enum StorageStrategyEnum {

    /** 存储在数据库*/
    DB("0"),
    /** 存储在REDIS*/
    REDIS("1");

    private String value;

    StorageStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

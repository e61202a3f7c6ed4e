/*
 * Base of the values sent for each data change: table, entity, whether the change came from
 * syncing, and a gid and timestamp fixed at construction. count holds the number of changed rows,
 * and subclasses add the rest.
 */
package kd.bos.orm.datasync;

import java.io.Serializable;

import kd.bos.orm.datasync.gid.Gid;

/**
 * 一次数据变更的同步值, 随同步消息(datasyncvalue)传递; gid与时间戳在创建时取得
 */
public abstract class DataSyncValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String entityNumber;
    private final boolean isLocal;
    private final long gid;
    private final long timestap;
    /**
     * The only mutable field. It stays 0 until setCount is called.
     */
    private int count;

    /**
     * @param isLocal 数据来自同步本身(不再二次同步)
     */
    protected DataSyncValue(String tableName, String entityNumber, boolean isLocal) {
        this.tableName = tableName;
        this.entityNumber = entityNumber;
        this.isLocal = isLocal;
        // Taken only in the constructor. Deserialization does not run it for a Serializable class,
        // so a received value keeps the sender's gid and time.
        this.gid = Gid.get().genGid();
        this.timestap = System.currentTimeMillis();
    }

    public String getTableName() {
        return tableName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public long getGid() {
        return gid;
    }

    public long getTimestap() {
        return timestap;
    }

    /**
     * 变更行数
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

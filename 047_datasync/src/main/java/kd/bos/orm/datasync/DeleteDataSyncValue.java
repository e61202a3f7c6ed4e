/*
 * Holds the primary keys of rows deleted from one table of an entity and records how many there
 * are as the value's count.
 */
package kd.bos.orm.datasync;

import java.util.List;

/**
 * 删除的同步值: 被删除行的主键
 */
public class DeleteDataSyncValue extends DataSyncValue {

    private static final long serialVersionUID = 1L;

    private final List<Object> oids;

    public DeleteDataSyncValue(String tableName, String entityNumber, List<Object> oids, boolean isLocal) {
        super(tableName, entityNumber, isLocal);
        this.oids = oids;
        // A null list throws here, and an empty one gives a count of zero.
        setCount(oids.size());
    }

    public List<Object> getOids() {
        return oids;
    }
}

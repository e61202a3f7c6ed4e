/*
 * The update form of an upsert value. It adds no state, so only its class marks the rows as
 * updated rather than inserted.
 */
package kd.bos.orm.datasync;

import java.util.List;

public class UpdateDataSyncValue extends UpsertDataSyncValue {

    private static final long serialVersionUID = 1L;

    public UpdateDataSyncValue(String tableName, String entityNumber, String mainPKName, List<ColumnInfo> columnsLs,
            List<Object[]> rows, List<Object> entityOids, boolean isLocal) {
        super(tableName, entityNumber, mainPKName, columnsLs, rows, entityOids, isLocal);
    }
}

/*
 * Contract for a destination's initializer: it creates entity metadata, imports entity data,
 * applies a changed configuration and deletes an entity. isSkip defaults to false and
 * notifyEndInit to doing nothing, so implementers may omit both.
 */
package kd.bos.dts.init;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.OperationType;

public interface Initialize {

    void initImportEntityData(SyncConfigInfo config);

    void initCreateEntityMeta(SyncConfigInfo config);

    void updateEntity(SyncConfigCompareInfo compare);

    void deleteEntity(SyncConfigInfo sci);

    default boolean isSkip(SyncConfigInfo sci) {
        return false;
    }

    /**
     *     表初始化结束
     *
     * */
    default void notifyEndInit(OperationType operateType, String entityNumber) {

    }
}

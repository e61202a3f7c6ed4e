/*
 * Tears down the tables left behind by a sharding task or a moving-index task for one entity, and
 * records each step in a MainProgress record. Both public entry points load the entity's shard
 * configs and take the DB route from the entity type's route key. They then run the drops inside
 * DB.__setupExtContextForUsingXdbTableManager, whose callback is where the static table manager tm
 * is fetched. dropShardingTables is the per-config step of the sharding path, and
 * deleteWithSetProgress is the per-table step of the moving-index path. On any exception, both
 * entry points set the task status with TERMINATED and SUSPENDED, publish a failure log carrying
 * the progress type, and rethrow the error wrapped in KDException.
 */
package kd.bos.xdb.service;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.progress.MainProgress;

public class ShardingTerminateServiceHelper {
    /**
     * Shared by every method here and assigned inside each entry point's callback.
     * deleteWithSetProgress reads it directly, so it must only run after that assignment.
     */
    static TableManager tm;

    /**
     * Drops each config's derived tables, then the main table's moving tables, then each child
     * config's matching moving tables. Finally it marks the loaded configs as disabled.
     */
    public static void dropShardingProcessTable(ShardTaskEntity taskEntity) {
        String entityNumber = taskEntity.getEntitynumber();
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
        IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
        DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
        // Created before the try block so that the catch block can read the progress type set
        // inside the callback.
        MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
        try {
            DB.__setupExtContextForUsingXdbTableManager(route, false, ()->{
                tm= XDBConfig.getTableManager();
                sp.setProgressType("ShardingTerminal");
                // The first config is treated as the main table, and moving tables are looked up
                // from it alone. An empty config list throws here and ends up in the catch block.
                ShardingConfig mainShardingConfig = shardingConfigs.get(0);
                String mainTable = mainShardingConfig.getTable();
                String[] movingTables = tm.getMovingTable(mainTable);
                List<String> movingTabList=new ArrayList<>(Arrays.asList(movingTables));
                //清理目标表
                for (ShardingConfig sc : shardingConfigs){
                    // dropShardingTables can throw SQLException, which leaves the callback and is
                    // wrapped in the catch block below.
                    dropShardingTables(route,sc,tm,sp);
                }
                //清理中间表
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_0",
                        "\u5220\u9664\u4e2d\u95f4\u8868", new Object[0]));
                // Every description update is followed by store(true), so the stored progress
                // names the step now running.
                sp.store(true);
                for (String movingTable : movingTabList) {
                    // Drops the main moving table and then removes its entry from the table
                    // manager's cache.
                    ActionUtil.dropTable(route,movingTable);
                    tm.removeCahce(movingTable);
                    sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_1",
                            "\u5220\u9664\u4e2d\u95f4\u8868\uff1a{0}", new Object[]{movingTable}));
                    sp.store(true);
                }
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardActionEnableDataMove_8",
                        "\u5220\u9664\u5b50\u8868\u4e2d\u95f4\u8868", new Object[0]));
                sp.store(true);
                //删除子表中间表
                Multimap<ShardingConfig, ShardingConfig> multimap= XDBManagerUtil.getGroupConfigs(shardingConfigs);
                Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
                for(Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry:map.entrySet()){
                    ShardingConfig key = entry.getKey();
                    // The main table config is skipped because its moving tables were already
                    // dropped by the loop above.
                    if(key instanceof MainTableConfig){
                        continue;
                    }
                    for (String movingTable : movingTabList) {
                        TableName entryTN=TableName.of(movingTable);
                        // Builds the child's moving-table name from the child table name and the
                        // moving index read out of the main moving table's name. With two main
                        // moving tables and one child config, this gives two child drops.
                        String subMovingTable=TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
                        ActionUtil.dropTable(route,subMovingTable);
                        tm.removeCahce(movingTable);
                    }
                }
                for(ShardingConfig shardingConfig:shardingConfigs){
                    // Changes only the config objects loaded at the start of this method.
                    shardingConfig.setEnabled(false);
                }
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_2",
                        "\u8fc1\u79fb\u5b8c\u6bd5", new Object[0]));
                sp.store(true);
                return null;
            });
        }catch (Exception e){
            // Any failure inside the callback, including from a drop, lands here. The task status
            // is updated and a failure log is published before the error is rethrown.
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed", sp.getProgressType());
            throw  new KDException(BosErrorCode.bOS, e);
        }
    }

    /**
     * Drops the prototype and original-snapshot tables for any config. The map and PK tables are
     * dropped only for the main table config. Then each sharding table the manager lists for the
     * table is dropped, with progress stored after each step.
     */
    public static void dropShardingTables(DBRoute route, ShardingConfig shardingConfig, TableManager tm,MainProgress sp) throws SQLException {
        String tableName = shardingConfig.getTable();
        TableName tn = TableName.of(tableName);
        ActionUtil.dropTable(route, tn.getPrototypeTable());
        // This drop gets no message of its own; the message that follows names only the prototype
        // table.
        ActionUtil.dropTable(route, tn.getOriginalsnapTable());
        sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ActionUtil_0","\u5220\u9664\u539f\u578b\u8868\uff1a{0}",
                new Object[]{tn.getPrototypeTable()}));
        sp.store(true);
        if (shardingConfig instanceof MainTableConfig) {
            ActionUtil.dropTable(route, tn.getMapTable());
            sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ActionUtil_1","\u5220\u9664map\u8868\uff1a{0}",
                    new Object[]{tn.getMapTable()}));
            sp.store(true);
            ActionUtil.dropTable(route, tn.getPKTable());
            sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ActionUtil_2","\u5220\u9664pk\u8868\uff1a{0}",
                    new Object[]{tn.getPKTable()}));
            sp.store(true);
        }
        // The cache entry for the table is cleared before the sharding tables are listed from the
        // same manager.
        tm.clearCahce(tableName);
        for (String sharingTable : tm.getShardingTable(tableName)) {
            ActionUtil.dropTable(route, sharingTable);
            sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ActionUtil_3",
                    "\u5220\u9664\u5206\u7247\u8868\uff1a{0}",new Object[]{sharingTable}));
            sp.store(true);
        }
    }

    /**
     * Drops only the moving tables and the PK temp table of the main table. It leaves the
     * sharding, prototype and map tables in place.
     */
    public static void dropMoveIndexProcessTable(ShardTaskEntity taskEntity) {
        String entityNumber = taskEntity.getEntitynumber();
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
        IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
        DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
        MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());

        try {
            DB.__setupExtContextForUsingXdbTableManager(route,false, () ->{
                tm= XDBConfig.getTableManager();
                sp.setProgressType("MoveIndexTerminal");
                // As in the sharding path, the first config is the main table. An empty list
                // throws and goes to the catch block.
                ShardingConfig mainShardingConfig = shardingConfigs.get(0);
                String mainTable = mainShardingConfig.getTable();
                TableName tn = TableName.of(mainTable);
                String[] movingTables = tm.getMovingTable(mainTable);
                List<String> movingTabList=new ArrayList<>(Arrays.asList(movingTables));
                //清理中间表
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_0",
                        "\u5220\u9664\u4e2d\u95f4\u8868", new Object[0]));
                sp.store(true);
                // When the manager lists no moving tables, the method still drops the name that
                // TableName derives for index -1. So this path always attempts at least one
                // moving-table drop.
                if (movingTabList.isEmpty()){
                    String movingTable=tn.getMovingTable(-1L);
                    deleteWithSetProgress(sp, route, movingTable);
                }else {
                    for (String movingTable : movingTabList) {
                        deleteWithSetProgress(sp, route, movingTable);
                    }
                }
                // The PK temp table is dropped after the moving tables, and its cache entry is
                // removed the same way.
                ActionUtil.dropTable(route,tn.getPKTempTable());
                tm.removeCahce(tn.getPKTempTable());
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ActionUtil_4","\u5220\u9664pktp\u8868\uff1a{0}",
                        new Object[]{tn.getPKTempTable()}));
                sp.store(true);
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_2",
                        "\u8fc1\u79fb\u5b8c\u6bd5", new Object[0]));
                sp.store(true);
                return null;
            });
        }catch (Exception e){
            // Same failure handling as the sharding path. The published log reads the progress
            // type "MoveIndexTerminal" if the callback got far enough to set it.
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed", sp.getProgressType());
            throw  new KDException(BosErrorCode.bOS, e);
        }
    }

    /**
     * Drops one table, removes its cache entry from tm, and stores a progress message naming it.
     * It is called only from inside the moving-index callback, after tm has been assigned.
     */
    private static void deleteWithSetProgress(MainProgress sp, DBRoute route, String movingTable) {
        ActionUtil.dropTable(route,movingTable);
        tm.removeCahce(movingTable);
        sp.setProgressDesc_1(BosRes.get("bos-xdb-manager","ShardingTerminateServiceHelper_1",
                "\u5220\u9664\u4e2d\u95f4\u8868\uff1a{0}", new Object[]{movingTable}));
        sp.store(true);
    }
}

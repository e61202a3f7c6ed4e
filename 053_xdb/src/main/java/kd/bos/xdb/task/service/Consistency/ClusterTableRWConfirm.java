/*
 * Helpers for switching a cluster table's read/write routing: clusterTableRWConfirm asks the
 * cluster nodes to confirm a switch until all do or five attempts pass, and setTaskWarningstatus
 * logs the nodes still unconfirmed and flags the task. The notifier returned by the first is what
 * the second reads its pending node list from.
 */
package kd.bos.xdb.task.service.Consistency;

import com.google.common.base.Joiner;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.instance.Instance;
import kd.bos.orm.ORM;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.progress.MainProgress;

public interface ClusterTableRWConfirm {
    /**
     * 集群表切读写分离接口
     */
     default ZKWatichConfirmNotifier clusterTableRWConfirm(String entitynumber, String rwmark){
        // 集群表切读写分离，通知集群节点切换实体对应库表的读写
        ORM orm = ORM.create();
        // Only the entity's alias is used from the metadata, as the table name sent with each
        // confirmation request.
        IDataEntityType dt = orm.getDataEntityType(entitynumber);
        int n = 5;
        ZKWatichConfirmNotifier confirmNotifier = null;
        // With n starting at 5 the test passes for n = 5, 4, 3, 2, 1, so there are at most five
        // attempts. The last notifier is returned even if not all nodes confirmed, so callers must
        // check isConfirmAll themselves.
        while (n-- > 0) {
            confirmNotifier = DBTableRWNotifier.confirmNotifierTableRW(entitynumber, dt.getAlias(), rwmark);
            boolean confirmAll = confirmNotifier.isConfirmAll();
            if (confirmAll) break;
            // 本机重置一下表/实体对应关系
            ShardingManager.get().notifyReloadShardingConfig(entitynumber);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
               // An interrupt ends the retries and is rethrown wrapped.
               throw ExceptionUtil.wrap(e);
            }
        }
        return confirmNotifier;
    }

     default void setTaskWarningstatus(ShardTaskEntity taskEntity,ZKWatichConfirmNotifier confirmNotifier,MainProgress mainProgress){
        // Pending nodes are joined with commas, for example "a,b".
        String tbNoti = Joiner.on(',').join(confirmNotifier.getTobeNotifier());
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                ShardTaskNodeEnum.CLUSTERTBLOCK.getValue()
                        +BosRes.get("bos-xdb-manager","ClusterTableRWConfirm_0",",任务执行节点")+":instance=" + Instance.getInstanceId() + "@"+NetAddressUtils.getLocalIpAddress()
                        +BosRes.get("bos-xdb-manager","ClusterTableRWConfirm_1",",以下集群节点信息未同步:") + tbNoti,
                mainProgress.getProgressType());
        ShardTaskRepository.get().setTaskWarningstatus(taskEntity.getId(), taskEntity.getTasknode());
    }
}

/*
 * Deletes flame-graph rows older than the configured retention period. A distributed lock named
 * FlameGraphClear makes each run proceed only on the node that gets the lock; the others return
 * immediately. The cutoff is today minus maxStoreDays, bound as the single parameter of the delete
 * statement. Errors are logged, not rethrown.
 */
package kd.bos.eye.api.flamegraphs.task;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.flamegraphs.FlameConfigHandler;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlameGraphWork implements Runnable{

    private static final Log LOGGER = LogFactory.getLog(FlameGraphWork.class);

    @Override
    public void run()
    {
        DLock dLock = DLock.create("FlameGraphClear");
        try {
            if (!dLock.tryLock()) {
                return;
            }
            LOGGER.info("flameGraph history data clear task start...");
            DBRequest dbRequest = new DBRequest();
            String deleteSql = "delete from t_monitor_flamegraph where fcreatetime < ?";
            List<Object> deleteList = new ArrayList<>(1);
            // maxStoreDays is a string parsed as a long, and non-numeric text throws into the
            // catch below. With 30, rows whose fcreatetime is before the date 30 days ago are
            // deleted.
            FlameConfigVO flameConfigVO = FlameConfigHandler.getFlameConfigVO();
            //获取最大保存天数
            long days = Long.parseLong(flameConfigVO.getMaxStoreDays());
            //删除早于该日期的数据
            Collections.addAll(deleteList, LocalDate.now().minusDays(days));
            dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));

            DBRequest.DeleteRequest deleteRequest = new DBRequest.DeleteRequest(deleteSql, deleteList);
            dbRequest.setDeleteRequest(deleteRequest);
            // Returns the number of deleted rows, which is logged.
            int deleteSize = MetadataFactory.getStatement().executeDelete(dbRequest);
            LOGGER.info("flameGraph history data clear task end...,deleteSize=" + deleteSize);
        } catch (Exception e) {
            // Only the exception message is logged.
            LOGGER.error("flameGraph history execute error:{}", e.getMessage());
        } finally{
            dLock.unlock();
        }
    }
}

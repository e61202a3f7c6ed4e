/*
 * Marks alarm history records as restarted when their node has left the service list or started
 * after the alarm began. run takes a distributed lock so that only the lock holder does the check.
 * checkAlarmRecords then loads the records in the ALARM state and builds an IP-to-start-time map
 * from the current service list. It saves each record it changes.
 */
package kd.bos.eye.api.alarm.record.task;

import java.io.IOException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.CollectionUtils;

/**
 * 报警历史的一些系列操作
 */
public class AlarmRecordTask implements Runnable {

    private final static Log LOGGER = LogFactory.getLog(AlarmRecordTask.class);


    @Override
    public void run() {
        DLock dLock = DLock.create("AlarmRecordTask-check");
        try {
            // tryLock returns false when another holder owns the lock, and this run then does
            // nothing.
            boolean lock = dLock.tryLock();
            if (!lock) {
                return;
            }
            //检查一下报警历史,看看多要不要标记为已经重启了
            checkAlarmRecords();

        } catch (Exception e) {
            LOGGER.error("AlarmRecordWork-check error:", e);
        } finally {
            dLock.unlock();
        }
    }

    private void checkAlarmRecords() throws IOException{
        //查询出来所有的,没有标记为重启,但是有报警信息的
        List<RecordInfo> recordInfoList =  AlarmRecordDbHelper.findRecordInfosByState(RecordState.ALARM.getDesc());
        if(CollectionUtils.isEmpty(recordInfoList)){
            return;
        }
        //还需要重启后的启动时间来记忆一下
        //IP -> 启动时间(毫秒)
        Map<String,Long>ipStartTimeMap = new HashMap<>(8);
        List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
        for(ServiceInfo serviceInfo : allNodeInfo){
            // A later entry for the same IP overwrites an earlier one, so with several services on
            // one IP only the last listed start time is kept.
            ipStartTimeMap.put(serviceInfo.getIp(),serviceInfo.getStartTimestamp());
        }
        for(RecordInfo recordInfo : recordInfoList){
            String ip = recordInfo.getIp();
            //服务还在列表中
            if(ipStartTimeMap.containsKey(ip)){
                //报警历史的时间转成”毫秒“时间戳
                long statTime = recordInfo.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if(ipStartTimeMap.get(ip)>statTime){
                    //表示服务已重启,那么报警历史状态标记为”重启“
                    recordInfo.setState(RecordState.RESTART);
                    AlarmRecordDbHelper.saveRecord(recordInfo);
                }
            }else {
                //表示已经重启了
                //报警历史标记为”重启“
                recordInfo.setState(RecordState.RESTART);
                AlarmRecordDbHelper.saveRecord(recordInfo);
            }

        }
    }
}

/*
 * Applies one data-sync message to its destination in step with the gid state kept for its main
 * entity. It reads the operation type, destination rule and sync value from the map and picks a
 * SQL or plain outputter. It then asks the GidCaution where the message's gid falls: right
 * transfers the message, left or in retransfers it, and running defers it.
 */
package kd.bos.dts.consume.impl;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.Output;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.caution.CautionType;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

public class ConsumeExecutor {

	private static final String WAITINGQUEUE = "waitingqueue";

	public static void consume(Map<String, Object> passedParameterMap) {

		Map<String, Object> m = passedParameterMap;
		String type = (String) m.get("optype");
		DestinationTransRule destinationType = (DestinationTransRule) m.get("destination");
		DataSyncValue value = (DataSyncValue) m.get("datasyncvalue");

		Output out;
		if (value instanceof DataSqlSyncValue) {
			out = OutputFactory.getSqlOutputter(destinationType);
		} else {
			out = OutputFactory.getOutputter(destinationType);
		}

		String selfEntityNumber = value.getEntityNumber();
		String mainEntityNumber = out.getMainEntity(selfEntityNumber);
		String typeName = destinationType.getType().getName();
		String region = destinationType.getRegion();
		String mappingRule = destinationType.getMappingrule();

		String ckey = DtsUtils.getEntitySplitKey(mainEntityNumber, typeName, region, mappingRule);
		GidCaution guation = GidCautionFactory.get(ckey);
		CautionType cautionType = guation.compare(value.getGid());
		// The marker written into m travels with the resent message. While the gid is running, a
		// first-time message is sent to the wait queue, and when it arrives again it waits here
		// instead.
		boolean isFromWaitingQueue = m.containsKey(WAITINGQUEUE);
		while (CautionType.running == cautionType) {
			if (!isFromWaitingQueue) {
				m.put(WAITINGQUEUE, WAITINGQUEUE);
				DtsMsgSender.send("dts", "kd.bos.service.dts.sync_data_waitinitqueue", m);
				return;
			} else {
				// Waits one second (1,000,000,000 ns) between checks.
				LockSupport.parkNanos(1000000000);
			}
			cautionType = guation.compare(value.getGid());
		}
		if (CautionType.right == cautionType) {
			out.trans(type, value);
		} else if (CautionType.left == cautionType || CautionType.in == cautionType) {
			if (!mainEntityNumber.equals(selfEntityNumber)) {
				// 此gid对应实体不等于主实体，改用自身实体的gid重新补偿
				ckey = DtsUtils.getEntitySplitKey(selfEntityNumber, typeName, region, mappingRule);
				guation = GidCautionFactory.get(ckey);
			}
			out.reTrans(type, value, guation.getOperationType(), guation.getChangeFields());
		}
	}
}

/*
 * Plugs an HBase destination into the shared initialization flow of AbstractInitialize. It hands
 * the destination transfer rule to the parent and answers the batch-size query with a fixed value.
 */
package kd.bos.dts.impl.hbase;

import java.util.List;

import kd.bos.dts.RowInfo;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * 初始化  HABASE实现。
 * 
 *
 */
public class HbaseInitialize extends AbstractInitialize {

	public HbaseInitialize(DestinationTransRule destinationRule) {
		super(destinationRule);
	}

	@Override
	public void doTransmitData(List<RowInfo> esconsumers) {
	}

	@Override
	public void deleteEntity(SyncConfigInfo compare) {
	}

	@Override
	protected void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds) {
	}

	@Override
	protected int getBatchSize() {
		// Fixed at 1000 with no system-property override, unlike MongoInitialize, which reads its
		// batch size from a JVM property.
		return 1000;
	}
}

/*
 * HBase output that receives the delete, insert, update and DDL callbacks declared by
 * AbstractOutput, with the destination transfer rule handed to the parent.
 */
package kd.bos.dts.impl.hbase;

import java.util.List;

import kd.bos.dts.AbstractOutput;
import kd.bos.dts.RowInfo;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * HABASE 实现。
 * 
 *
 */
public class HbaseOutput extends AbstractOutput {

	public HbaseOutput(DestinationTransRule destinationRule) {
		super(destinationRule);
	}

	@Override
	public void deleteTrans(List<RowInfo> esconsumers) {
	}

	@Override
	public void insertTrans(List<RowInfo> esconsumers) {
	}

	@Override
	public void updateTrans(List<RowInfo> esconsumers) {
	}

	@Override
	public void ddlTrans(String ddl) {
	}
}

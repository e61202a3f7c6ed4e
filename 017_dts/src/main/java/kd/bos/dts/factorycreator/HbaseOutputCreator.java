package kd.bos.dts.factorycreator;

import kd.bos.dts.Output;
import kd.bos.dts.impl.hbase.HbaseOutput;
import kd.bos.dts.impl.hbase.HbaseSqlOutput;

/**
 * Builds HBase outputs from the stored rule: createOutput gives a row-based HbaseOutput,
 * createSqlOutput a HbaseSqlOutput, each new per call.
 */
public class HbaseOutputCreator extends AbstractOutputCreator {

	@Override
	public Output createOutput() {
		return new HbaseOutput(this.getRuleType());
	}

	@Override
	public Output createSqlOutput() {
		return new HbaseSqlOutput(this.getRuleType());
	}

}

package kd.bos.dts.factorycreator;

import kd.bos.dts.Output;
import kd.bos.dts.impl.fulltext.ESOutput;
import kd.bos.dts.impl.fulltext.ESSqlOutput;

/**
 * Builds Elasticsearch outputs from the stored rule: createOutput gives a row-based ESOutput,
 * createSqlOutput an ESSqlOutput, each new per call.
 */
public class EsOutputCreator extends AbstractOutputCreator {

	@Override
	public Output createOutput() {
		return new ESOutput(this.getRuleType());
	}

	@Override
	public Output createSqlOutput() {
		return new ESSqlOutput(this.getRuleType());
	}
}

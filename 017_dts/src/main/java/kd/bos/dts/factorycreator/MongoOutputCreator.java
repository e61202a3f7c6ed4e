package kd.bos.dts.factorycreator;

import kd.bos.dts.Output;
import kd.bos.dts.impl.mongodb.MongoOutput;
import kd.bos.dts.impl.mongodb.MongoSqlOutput;

/**
 * Builds MongoDB outputs from the stored rule: createOutput gives a row-based MongoOutput,
 * createSqlOutput a MongoSqlOutput, each a new instance per call.
 */
public class MongoOutputCreator extends AbstractOutputCreator {

	@Override
	public Output createOutput() {
		return new MongoOutput(this.getRuleType());
	}

	@Override
	public Output createSqlOutput() {
		return new MongoSqlOutput(this.getRuleType());
	}

}

package kd.bos.dts.factorycreator;

import kd.bos.dts.impl.mongodb.MongoInitialize;
import kd.bos.dts.init.Initialize;

/**
 * Builds a new MongoInitialize from the stored rule on every create() call.
 */
public class MongoInitializeCreator extends AbstractInitializeCreator {

	@Override
	public Initialize create() {
		return new MongoInitialize(this.getRuleType());
	}

}

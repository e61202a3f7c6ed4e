package kd.bos.dts.factorycreator;

import kd.bos.dts.impl.hbase.HbaseInitialize;
import kd.bos.dts.init.Initialize;

/**
 * Builds a new HbaseInitialize from the stored rule on every create() call.
 */
public class HbaseInitializeCreator extends AbstractInitializeCreator {

	@Override
	public Initialize create() {
		return new HbaseInitialize(this.getRuleType());
	}

}

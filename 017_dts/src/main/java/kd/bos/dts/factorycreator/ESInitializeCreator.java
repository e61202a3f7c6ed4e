package kd.bos.dts.factorycreator;

import kd.bos.dts.impl.fulltext.ESInitialize;
import kd.bos.dts.init.Initialize;

/**
 * Builds a new ESInitialize from the stored rule on every create() call.
 */
public class ESInitializeCreator extends AbstractInitializeCreator {

	@Override
	public Initialize create() {
		return new ESInitialize(this.getRuleType());
	}

}

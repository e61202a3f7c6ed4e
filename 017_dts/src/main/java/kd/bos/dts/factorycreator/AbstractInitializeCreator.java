package kd.bos.dts.factorycreator;

import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Stores the destination rule given to setRuleType for subclasses to pass into create();
 * getRuleType returns null until it is set.
 */
public abstract class AbstractInitializeCreator implements InitializeCreator {
	
	private DestinationTransRule ruleType;

	public DestinationTransRule getRuleType() {
		return ruleType;
	}

	@Override
	public void setRuleType(DestinationTransRule ruleType) {
		this.ruleType = ruleType;
	}
	

}

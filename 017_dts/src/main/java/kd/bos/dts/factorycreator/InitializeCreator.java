package kd.bos.dts.factorycreator;

import kd.bos.dts.init.Initialize;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Factory contract: callers set the destination rule first, then call create() to get an
 * Initialize.
 */
public interface InitializeCreator {
	
	void setRuleType(DestinationTransRule ruleType);
	
	Initialize create();

}

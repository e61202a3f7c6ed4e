package kd.bos.dts.factorycreator;

import kd.bos.dts.Output;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Factory contract: set the destination rule, then ask for either the row output or the SQL output
 * for it.
 */
public interface OutputCreator {

	void setRuleType(DestinationTransRule ruleType);

	Output createOutput();

	Output createSqlOutput();
}

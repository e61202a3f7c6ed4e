/*
 * Base for the Mongo SQL operators; it keeps the destination rule given at construction for
 * subclasses.
 */
package kd.bos.dts.impl.mongodb.sql;

import kd.bos.orm.datasync.DestinationTransRule;

public abstract class AbstractSqlOperater implements SqlOperater{

	protected DestinationTransRule destinationRule;
	
	public AbstractSqlOperater(DestinationTransRule destinationRule) {
		this.destinationRule=destinationRule;
	}
	
}

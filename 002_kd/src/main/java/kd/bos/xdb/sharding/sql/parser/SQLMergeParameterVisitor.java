/*
 * Parameter visitor built with the base-class flag set to true and no position collector.
 */
package kd.bos.xdb.sharding.sql.parser;

public class SQLMergeParameterVisitor extends SQLParameterVisitor {
	
	
	public SQLMergeParameterVisitor(Object[] originalParams) {
		super(originalParams, true);
	}
}

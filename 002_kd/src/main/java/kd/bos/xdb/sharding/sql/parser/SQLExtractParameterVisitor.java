/*
 * Parameter visitor built with the base-class flag set to false, which records extraction
 * positions into the ExtractParameterPosition it is given.
 */
package kd.bos.xdb.sharding.sql.parser;

public class SQLExtractParameterVisitor extends SQLParameterVisitor{
    
	
	public SQLExtractParameterVisitor(Object[] originalParams, ExtractParameterPosition ep) {
		super(originalParams, false);
		this.ep = ep;
	}
}

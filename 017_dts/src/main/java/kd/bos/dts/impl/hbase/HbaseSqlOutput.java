/*
 * HBase variant of the SQL-statement output; it only forwards the destination rule to
 * AbstractSqlOutput.
 */
package kd.bos.dts.impl.hbase;

import kd.bos.dts.AbstractSqlOutput;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * HABASE实现。
 * 
 *
 */
public class HbaseSqlOutput extends AbstractSqlOutput {

	public HbaseSqlOutput(DestinationTransRule destinationRule) {
		super(destinationRule);
	}

	
}

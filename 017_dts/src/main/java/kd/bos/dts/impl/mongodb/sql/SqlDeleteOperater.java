/*
 * Applies a SQL delete to MongoDB by passing the statement's table and where clause straight to
 * the storage's delete.
 */
package kd.bos.dts.impl.mongodb.sql;

import kd.bos.dts.ksql.DataSqlDeleteSyncValue;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

public class SqlDeleteOperater extends AbstractSqlOperater{

	public SqlDeleteOperater(DestinationTransRule destinationRule) {
		super(destinationRule);
	}

	@Override
	public void operate(DataSyncValue value,IndexableTableStorage storage) {
		// Throws ClassCastException unless value is a DataSqlDeleteSyncValue.
		DataSqlDeleteSyncValue delete = (DataSqlDeleteSyncValue) value; 
		String tableName=delete.getTableName();
		String where = delete.getWhere(); 
		StringBuilder selectSql=new StringBuilder(where); 
		
		
		storage.delete(tableName, selectSql.toString());
	}

	
	
	
}

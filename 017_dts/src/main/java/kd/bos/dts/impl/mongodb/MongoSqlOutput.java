/*
 * Replays SQL-derived change values onto MongoDB. translate matches the operation type name to a
 * delete, update or insert operator and runs it against the storage fetched at construction.
 */
package kd.bos.dts.impl.mongodb;

import kd.bos.dts.AbstractSqlOutput;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.mongodb.sql.SqlDeleteOperater;
import kd.bos.dts.impl.mongodb.sql.SqlInsertOperater;
import kd.bos.dts.impl.mongodb.sql.SqlOperater;
import kd.bos.dts.impl.mongodb.sql.SqlUpdateOperater;
import kd.bos.exception.KDException;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

/**
 * MONGODB 实现。
 * 
 *
 */
public class MongoSqlOutput extends AbstractSqlOutput {

	private IndexableTableStorage storage;
	
	public MongoSqlOutput(DestinationTransRule destinationRule) {
		super(destinationRule);
		storage= StorageFactory.getIndexableSotrage();
	}
	
	
	/**
	 * type must equal the name of DELETE, UPDATE or INSERT; any other value, null included, throws
	 * a KDException with the unsupport code. value must be the matching DataSql*SyncValue
	 * subclass, because each operator casts it.
	 */
	public void translate(String type,DataSyncValue value) {
		SqlOperater operater = null;

		if (OperationType.DELETE.getName().equals(type)) { 
			operater = new SqlDeleteOperater(destinationRule);
		}else if (OperationType.UPDATE.getName().equals(type)) {
			operater = new SqlUpdateOperater(destinationRule);
		}else if (OperationType.INSERT.getName().equals(type)) {
			operater = new SqlInsertOperater(destinationRule);
		}else {
			throw new KDException(DtsErrorCode.unsupport,type);
		}
		
		// A fresh operator is created on every call and receives the destination rule, which the
		// insert operator needs to look up its output.
		operater.operate(value,storage); 

	}

	
}

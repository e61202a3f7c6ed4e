/*
 * Turns a SQL insert into one RowInfo keyed by its primary-key value. It sends that row to the
 * destination's output as a delete followed by an insert, without using the storage it is given.
 */
package kd.bos.dts.impl.mongodb.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.OutputFactory;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.ksql.DataSqlInsertSyncValue;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

public class SqlInsertOperater extends AbstractSqlOperater{

	public SqlInsertOperater(DestinationTransRule destinationRule) {
		super(destinationRule); 
	}

	@Override
	public void operate(DataSyncValue value,IndexableTableStorage storage ) {
		DataSqlInsertSyncValue insertValue = (DataSqlInsertSyncValue) value; 
		String tableName=insertValue.getTableName();
		List<RowInfo> datas=new ArrayList<RowInfo>();
		RowInfo ri=new RowInfo();
		ri.setType(OperationType.INSERT.getName());
		ri.setTable(tableName);
		ri.setKey(insertValue.getPkValue());
		datas.add(ri);
		List<String> clomns=insertValue.getClomns();
		List<Object> values=insertValue.getValues();
		int colSize=clomns.size();
		// Columns and values are paired by index, so values needs at least as many entries as
		// columns; any extra values are ignored.
		for(int i=0;i<colSize;i++) {
			ri.getData().put(clomns.get(i), values.get(i));
		}
		
		// Using the factory's output puts the row on the same delete/insert path as non-SQL
		// changes, including the _l cleanup and _id derivation.
		OutputIUD outputiud=OutputFactory.getOutputterIUD(destinationRule);
		outputiud.deleteTrans(datas); // 先删除,再新增.
		outputiud.insertTrans(datas);
	}
	
}

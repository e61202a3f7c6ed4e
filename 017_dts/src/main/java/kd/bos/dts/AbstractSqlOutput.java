/*
 * Applies SQL-level change values to a destination. Deletes and updates carry only ids, which go
 * straight to Retry.retry. An insert carries a full column list and is written as one RowInfo
 * through the OutputIUD from OutputFactory; if that insert fails, its key goes to Retry.send. DDL
 * text is passed to ddlTrans.
 */
package kd.bos.dts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.ksql.DataDDLSyncValue;
import kd.bos.dts.ksql.DataSqlDeleteSyncValue;
import kd.bos.dts.ksql.DataSqlInsertSyncValue;
import kd.bos.dts.ksql.DataSqlUpdateSyncValue;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

public class AbstractSqlOutput implements Output {

    protected DestinationTransRule destinationRule;

    public AbstractSqlOutput(DestinationTransRule destinationRule) {
        this.destinationRule = destinationRule;
    }

    @Override
    public void trans(String type, DataSyncValue value) {
        if (OperationType.DELETE.getName().equals(type)) {
            DataSqlDeleteSyncValue delete = (DataSqlDeleteSyncValue) value;
            List<Object> ids = delete.getIds();
            // An empty id list sends nothing.
            if (!ids.isEmpty()) {
                Retry.get().retry(destinationRule, delete.getEntityNumber(), ids);
            }
        } else if (OperationType.UPDATE.getName().equals(type)) {
            DataSqlUpdateSyncValue update = (DataSqlUpdateSyncValue) value;
            List<Object> ids = update.getIds();
            if (!ids.isEmpty()) {
                Retry.get().retry(destinationRule, update.getEntityNumber(), ids);
            }
        } else if (OperationType.INSERT.getName().equals(type)) {
            DataSqlInsertSyncValue insert = (DataSqlInsertSyncValue) value;
            String tableName = insert.getTableName();
            List<RowInfo> datas = new ArrayList<>();
            // A one-row batch keyed by the insert's primary key value.
            RowInfo ri = new RowInfo();
            ri.setType(OperationType.INSERT.getName());
            ri.setTable(tableName);
            ri.setKey(insert.getPkValue());
            datas.add(ri);
            List<String> clomns = insert.getClomns();
            List<Object> values = insert.getValues();
            int colSize = clomns.size();
            // Column i takes value i, so values must have at least as many entries as clomns.
            for (int i = 0; i < colSize; i++) {
                ri.getData().put(clomns.get(i), values.get(i));
            }
            OutputIUD outputiud = OutputFactory.getOutputterIUD(destinationRule);
            try {
                outputiud.insertTrans(datas);
            } catch (Exception e) {
                List<Object> ls=new ArrayList<>();
                ls.add(insert.getPkValue());
                Retry.get().send(destinationRule, insert.getEntityNumber(), ls);
            }
        } else if (OperationType.DDL.getName().equals(type)) {
            DataDDLSyncValue ddlValue = (DataDDLSyncValue) value;
            OutputIUD outputiud = OutputFactory.getOutputterIUD(destinationRule);
            outputiud.ddlTrans(ddlValue.getDDL());
        }
    }

	@Override
	public void reTrans(String type, DataSyncValue value, String configOperateType, String entityfields) {
		// configOperateType and entityfields are ignored; a re-send behaves exactly like a first
		// send.
		trans(type, value);
	}
}

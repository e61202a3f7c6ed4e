/*
 * Loads every column of a relation table for the collected entity keys, matching them against
 * relationField. Each result row becomes an INSERT-typed RowInfo, keyed by that field's value and
 * carrying all columns, and rows are handed to the consumer in batches.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;
import kd.bos.ksql.KSQLThreadCache;
import kd.bos.orm.datasync.OperationType;

/**
 * 关联表
 */
public class QueryGenRowRelationTable extends AbstractRowGenerator {

    private static final long serialVersionUID = 3795985107894903164L;

    private List<Object> pkList=new ArrayList<>();
    private PKWrapper pk;
    private String relationTableName;
    private String relationField;
    private String routeKey;

    public QueryGenRowRelationTable(String relationTableName, DynamicObjectType entityType, ISimpleProperty pk, String relationField){
        this.relationTableName=relationTableName;
        this.relationField=relationField;
        this.routeKey=entityType.getDBRouteKey();
        this.pk=new PKWrapper(pk);
    }

    @Override
    public String getName() {
        return "QueryGenRowRelationTable";
    }

    @Override
    public void gen(Row r,String[] fieldNames) {
        // The value is read by the key wrapper's name, but the query matches these values against
        // relationField.
        pkList.add(r.get(pk.getName()));}

    @Override
    public void consumDatas(Consumer<List<RowInfo>> consumer) {
        // Sets the KSQL thread cache flag check.selectAllColumn to false before the "select *"
        // query is built; it is not reset here.
        KSQLThreadCache.put("check.selectAllColumn", false);
        StringBuilder sb=new StringBuilder("select * ");
        sb.append(" from ")
                .append(relationTableName)
                .append(" where ")
                .append(relationField)
                .append(" in (");
        // One placeholder per collected key, for example "in (?,?)" for two keys, after the
        // trailing comma is removed.
        for(int i=pkList.size()-1; i>=0; --i) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length()-1);

        sb.append(")");
        try(DataSet ds=DB.queryDataSet("QueryGenRowRelationTable"+ relationTableName, DBRoute.of(routeKey), sb.toString(), pkList.toArray())){
            // Because "select *" has no fixed column list, the names come from the result metadata
            // and every column is copied.
            String[] fieldNames=ds.getRowMeta().getFieldNames();
            int batchSize=getBatchSize()*10;
            List<RowInfo> consumrDatas=new ArrayList<>(4);
            while(ds.hasNext()) {
                Row r=ds.next();
                RowInfo ri=new RowInfo();
                ri.setType(OperationType.INSERT.getName());
                ri.setTable(relationTableName);
                // The key is the row's relationField value, that is, the owning entity's key.
                ri.setKey(r.get(relationField));
                for(String fieldName:fieldNames){
                    ri.getData().put(fieldName,r.get(fieldName));
                }
                consumrDatas.add(ri);
                // Batches flush once the list exceeds ten times the batch size, and the rest goes
                // out after the loop.
                if(consumrDatas.size()>batchSize) {
                    consumer.accept(consumrDatas);
                    consumrDatas.clear();
                }
            }
            if(!consumrDatas.isEmpty()) {
                consumer.accept(consumrDatas);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        pkList.clear();
    }
}

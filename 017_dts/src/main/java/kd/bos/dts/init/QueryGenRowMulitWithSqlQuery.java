/*
 * Uses the same collect-then-query pattern for multi-language rows. gen records the entity key
 * values. consumDatas selects the mapped database columns, the key, flocaleid and fpkid from the
 * base table name plus "_l", and emits INSERT-typed RowInfo records in batches to the consumer.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;
import kd.bos.orm.datasync.OperationType;
import kd.bos.util.SafeLogUtils;

/**
 * 多语言
 */
public class QueryGenRowMulitWithSqlQuery extends AbstractRowGenerator {

    private static final long serialVersionUID = 3795985107894903164L;

    private List<Object> pkList=new ArrayList<>();
    private String tableName;
    private String routeKey;
    /**
     * Maps field names to database column names. Entries with a null or empty column are logged
     * and left out, both from the SELECT list and from each row's data.
     */
    private Map<String,String> mulitfieldsMap;
    private PKWrapper pk;

    public QueryGenRowMulitWithSqlQuery(String tableName, DynamicObjectType entityType, Map<String,String> mulitfieldsMap, ISimpleProperty pk){
        // For example, a base name "t_x" queries "t_x_l".
        this.tableName=tableName+"_l";
        this.routeKey=entityType.getDBRouteKey();
        this.mulitfieldsMap=mulitfieldsMap;
        this.pk=new PKWrapper(pk);
    }

    @Override
    public String getName() {
        return "QueryGenRowMulitWithSqlQuery";
    }

    @Override
    public void gen(Row r,String[] fieldNames) {
        pkList.add(r.get(pk.getName()));}

    @Override
    public void consumDatas(Consumer<List<RowInfo>> consumer) {
        StringBuilder sb=new StringBuilder("select ");
        String pkAlias=pk.getAlias();
        // Each mapped column is written with a trailing comma, so the fixed columns appended next
        // finish the list without a dangling comma.
        mulitfieldsMap.forEach((fieldName,dbfieldName)->{
            if(dbfieldName!=null&&dbfieldName.length()!=0) {
                sb.append(dbfieldName).append(",");
            }else {
                SafeLogUtils.info(QueryGenRowMulitWithSqlQuery.class,"dts error : "+fieldName+" has no dbfield of "+tableName);
            }
        });
        sb.append(pkAlias).append(",");
        sb.append("flocaleid").append(",").append("fpkid");
        sb.append(" from ")
                .append(tableName)
                .append(" where ")
                .append(pkAlias)
                .append(" in (");
        // One "?," per collected key; the last comma is removed before the closing parenthesis.
        for(int i=pkList.size()-1; i>=0; --i) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length()-1);

        sb.append(")");
        try(DataSet ds=DB.queryDataSet("QueryGenRowMulitWithSqlQuery_" + tableName, DBRoute.of(routeKey), sb.toString(), pkList.toArray())){
            // Rows are flushed once the list holds more than ten times the batch size. The same
            // list is then cleared and reused.
            int batchSize=getBatchSize()*10;
            List<RowInfo> consumrDatas=new ArrayList<>(4);
            while(ds.hasNext()) {
                Row r=ds.next();
                RowInfo ri=new RowInfo();
                ri.setType(OperationType.INSERT.getName());
                ri.setTable(tableName);
                ri.setKey(r.get(pkAlias));
                // Data keys are the database column names exactly as stored in the map, with no
                // lowercasing.
                mulitfieldsMap.forEach((fieldName,dbfieldName)-> {
                    if(dbfieldName!=null&&dbfieldName.length()!=0) {
                        ri.getData().put(dbfieldName, r.get(dbfieldName));
                    }
                });
                ri.getData().put("flocaleid", r.get("flocaleid"));
                ri.getData().put("fpkid", r.get("fpkid"));
                // The key column is also copied into the data, alongside being set as the RowInfo
                // key.
                ri.getData().put(pkAlias,r.get(pkAlias));
                consumrDatas.add(ri);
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

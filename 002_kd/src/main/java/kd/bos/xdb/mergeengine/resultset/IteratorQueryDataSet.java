/*
 * Turns the lazily loaded shard results into an Algo DataSet so grouping, sorting and
 * de-duplication can run across all shards. build wraps the rows from ExecutionLazyIterator in a
 * DataSet whose columns are renamed lazyload_0, lazyload_1 and so on, and records which 1-based
 * column position maps to which alias. groupBy, orderBy and distinct then replace ds with
 * transformed DataSets addressed through those aliases, and next and getRow read the final result.
 * build must run before any of them.
 */
package kd.bos.xdb.mergeengine.resultset;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;

public class IteratorQueryDataSet {
    private static final String ALIAS_PREFIX = "lazyload_";
    protected ExecutionLazyResultSet executionLazyResultSet;
    protected DataSet ds;
    protected Row curRow;
    /**
     * Maps each 1-based column position to its alias, so column 3 maps to lazyload_2. getRowMeta
     * fills it.
     */
    protected Map<Integer, String> dataSetColAliasMap = new HashMap<>(16);
    
    public IteratorQueryDataSet(ExecutionLazyResultSet executionLazyResultSet) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
    }
    
    public ExecutionLazyResultSet getExecutionLazyResultSet() {
        return executionLazyResultSet;
    }
    
    public void build() {
        try {
            // The class name string serves as the Algo key.
            String algoKey = getClass().toString();
            ExecutionLazyIterator iterator = new ExecutionLazyIterator(executionLazyResultSet);
            RowMeta rowMeta = getRowMeta();
            ds = Algo.create(algoKey).createDataSet(iterator, rowMeta);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
        
    }
    
    public ResultSetMetaData getMetaData() throws SQLException {
        return executionLazyResultSet.getResultSet().getMetaData();
    }
    
    /**
     * Every column becomes a nullable field named by its positional alias, with its type taken
     * from the JDBC SQL type, so the DataSet never depends on the source column names.
     */
    protected RowMeta getRowMeta() {
        try {
            ResultSetMetaData meta = getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int sqlType = meta.getColumnType(i + 1);
                String alais = ALIAS_PREFIX + i;
                dataSetColAliasMap.put(i + 1, ALIAS_PREFIX + i);
                fields[i] = new Field(alais, DataType.fromSqlType(sqlType), true);
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
        
    }
    
    public boolean next() {
        // Keeps the last fetched row in curRow, so getRow returns the row from the latest
        // successful next.
        boolean hasNest = ds.hasNext();
        if (hasNest) {
            curRow = ds.next();
        }
        return hasNest;
    }
    
    public Row getRow() {
        return curRow;
    }
    
    public void close() {
        if (ds != null) {
            ds.close();
        }
    }
    
    /**
     * Groups by the aliases of the GROUP BY items and aggregates each aggregate select item on the
     * alias at its position. COUNT is summed like SUM, so per-shard counts add up. fieldIndex
     * advances for every item, aggregate or not, so the third item uses lazyload_2. Any other
     * aggregate function throws UnsupportedOperationException.
     */
    public void groupBy(GroupByInfo gbi) {
        String[] selectFields = ds.getRowMeta().getFieldNames();
        String[] groupByFields = getGropByFields(gbi);
        GroupbyDataSet gds = ds.groupBy(groupByFields);
        int fieldIndex = 0;
        for (SQLSelectItem selectItem : gbi.getSelectItems()) {
            SQLExpr expr = selectItem.getExpr();
            if (expr instanceof SQLAggregateExpr) {
                String aggFunc = ((SQLAggregateExpr)expr).getMethodName().toUpperCase();
                String fieldAlias = ALIAS_PREFIX + fieldIndex;
                switch (aggFunc) {
                    case "SUM" :
                    case "COUNT" :
                        gds = gds.sum(fieldAlias);
                        break;
                    case "MAX" :
                        gds = gds.max(fieldAlias);
                        break;
                    case "MIN" :
                        gds = gds.min(fieldAlias);
                        break;
                    default:
                        throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AggregateFunctionFactory_0",
                                "不支持聚合函数:{0}", new Object[]{aggFunc}));
                }
            }
            fieldIndex++;
        }
        this.ds = gds.finish();
        // Selecting the original field names restores the column set and order after finish.
        this.ds = this.ds.select(selectFields);
    }
    
    private String[] getGropByFields(GroupByInfo gbi) {
        List<GroupByInfo.GroupByItem> groupByItems = gbi.getGroupByItems();
        int size = groupByItems.size();
        String[] groupByFields = new String[size];
        for (int i = 0; i < size; i++) {
            // getIndex is looked up as a 1-based position. A group item that is not in the select
            // list has no alias and is rejected.
            groupByFields[i] = this.dataSetColAliasMap.get(groupByItems.get(i).getIndex());
            if (groupByFields[i] == null) {
                throw new IllegalArgumentException("Select fields should include group by items.");
            }
        }
        return groupByFields;
    }
    
    public void orderBy(OrderByInfo obi) {
        String[] orderByFields = getOrderByFields(obi);
        this.ds = ds.orderBy(orderByFields);
    }
    
    private String[] getOrderByFields(OrderByInfo obi) {
        List<OrderByInfo.OrderByItem> items = obi.getOrderByItems();
        String[] orderByFields = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Each entry is the alias followed by its direction, for example lazyload_0 desc.
            orderByFields[i] = this.dataSetColAliasMap.get(items.get(i).getIndex()) + (items.get(i).isAsc() ? " asc" : " desc");
        }
        return orderByFields;
    }
    
    public void distinct() {
        this.ds = this.ds.distinct();
    }
    
}

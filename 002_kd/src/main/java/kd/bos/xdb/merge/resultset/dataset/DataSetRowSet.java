/*
 * Loads rows from a MergeSet or a JDBC ResultSet into an Algo DataSet whose fields are renamed to
 * positional aliases, then serves them one row at a time through next and getRow. Three maps built
 * during construction link lowercase column names, 0-based column positions and aliases. groupBy,
 * orderBy and distinct replace the held DataSet with a derived one, naming columns by these
 * aliases.
 */
package kd.bos.xdb.merge.resultset.dataset;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSet;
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
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;

/**
 * 基于DataSet的结果集实现。
 */
public class DataSetRowSet {

    private ResultSetMetaData md;
    private DataSet ds;
    private Row curRow;
    /**
     * Maps each lowercase column name to its 0-based position; a repeated name keeps the last
     * position.
     */
    private Map<String, Integer> colIndexMap = new HashMap<>(16);
    /**
     * Maps each lowercase column name to its DataSet field alias, e.g. column 2 named AMOUNT to
     * myalais_2; it is filled as a side effect of getRowMeta.
     */
    private Map<String, String> colAlaisMap = new HashMap<>(16);
    /**
     * The reverse of colIndexMap, from 0-based position to lowercase column name, used to resolve
     * select-item positions in groupBy and orderBy.
     */
    private Map<Integer, String> indexColMap = new HashMap<>(16);
    private static final String ALAIS_PREFIX = "myalais_";

    /**
     * 构造无大小限制的 DataSetRowSet
     */
    public DataSetRowSet(MergeSet ms) throws SQLException {
        this(ms, -1);
    }

    /**
     * 构造缓存首页的 DataSetRowSet
     */
    public DataSetRowSet(MergeSet ms, int fetchSize) throws SQLException {
        // md must be set first because getRowMeta reads the column names and types from it.
        this.md = ms.getMetaData();

        String algoKey = this.getClass().toString();
        RowMeta rowMeta = getRowMeta();

        for (int i = 0; i < md.getColumnCount(); i++) {
            colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
            indexColMap.put(i, md.getColumnName(i + 1).toLowerCase());
        }

        // The iterator turns each row of ms into an Object[] for the DataSet.
        MergSetIterator iterator = new MergSetIterator(ms);
        this.ds = Algo.create(algoKey).createDataSet(iterator, rowMeta);
        // A positive fetchSize keeps only the first fetchSize rows; the -1 passed by the
        // one-argument constructor keeps all of them.
        if (fetchSize > 0) {
            this.ds = ds.range(0, fetchSize);
        }
    }

    /**
     * 构造无大小限制的 DataSetRowSet
     */
    public DataSetRowSet(ResultSet rs) throws SQLException {
        this(rs, -1);
    }

    /**
     * 构造缓存首页的 DataSetRowSet
     */
    public DataSetRowSet(ResultSet rs, int fetchSize) throws SQLException {
        this.md = rs.getMetaData();

        String algoKey = this.getClass().toString();
        RowMeta rowMeta = getRowMeta();

        for (int i = 0; i < md.getColumnCount(); i++) {
            colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
            indexColMap.put(i, md.getColumnName(i + 1).toLowerCase());
        }

        this.ds = Algo.create(algoKey).createDataSet(rs, rowMeta);
        if (fetchSize > 0) {
            this.ds = ds.range(0, fetchSize);
        }
    }

    public Map<String, Integer> getColumnIndexMap() {
        return colIndexMap;
    }

    /**
     * Builds one nullable field per column, named myalais_ plus its 0-based index instead of the
     * column name, with the Algo type mapped from the JDBC SQL type; a SQLException is rethrown as
     * AlgoException.
     */
    private RowMeta getRowMeta() {
        try {
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int sqlType = md.getColumnType(i + 1);
                String name = md.getColumnName(i + 1).toLowerCase();
                String alais = ALAIS_PREFIX + i;
                colAlaisMap.put(name, ALAIS_PREFIX + i);
                fields[i] = new Field(alais, DataType.fromSqlType(sqlType), true);
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
    }

    /**
     * 将游标由当前位置移到下一个位置
     */
    public boolean next() {
        // When the DataSet is exhausted curRow is left unchanged, so getRow still returns the last
        // row read, or null if none was read.
        boolean hasNest = ds.hasNext();
        if (hasNest) {
            this.curRow = ds.next();
        }
        return hasNest;
    }

    /**
     * 获取当前游标位置的行
     */
    public Row getRow() {
        return curRow;
    }

    /**
     * 释放资源
     */
    public void close() {
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * 获取结果集的元数据
     */
    public ResultSetMetaData getMetaData() {
        return md;
    }

    public void distinct() {
        ds = ds.distinct();
    }

    public void groupBy(GroupByInfo gbi) {
        // Field names are captured before grouping so the grouped result can be projected back to
        // the original column order.
        String[] selectFields = ds.getRowMeta().getFieldNames();
        String[] groupByFields = getGropByFields(gbi);
        GroupbyDataSet gds = ds.groupBy(groupByFields);

        int fieldIndex = 0;
        // fieldIndex counts every select item, aggregate or not, so it equals the item's column
        // position; for select dept, count(*) the second item yields gds.sum("myalais_1").
        for (SQLSelectItem i : gbi.getSelectItems()) {
            SQLExpr expr = i.getExpr();
            if (expr instanceof SQLAggregateExpr) {
                String aggFunc = ((SQLAggregateExpr) expr).getMethodName().toUpperCase();
                String fieldAlias = ALAIS_PREFIX + fieldIndex;
                switch (aggFunc) {
                    case "SUM":
                    // COUNT values are added like SUM, so the partial counts held in the input
                    // rows combine into one total.
                    case "COUNT":
                        gds = gds.sum(fieldAlias);
                        break;
                    case "MAX":
                        gds = gds.max(fieldAlias);
                        break;
                    case "MIN":
                        gds = gds.min(fieldAlias);
                        break;
                    // Any other aggregate, such as AVG, is rejected with a localized message.
                    default:
                        throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AggregateFunctionFactory_0", "不支持聚合函数:{0}", new Object[]{aggFunc}));
                }
            }
            fieldIndex++;
        }

        ds = gds.finish();
        ds = ds.select(selectFields);
    }

    public void orderBy(OrderByInfo obi) {
        String[] orderByFields = getOrderByFields(obi);
        ds = ds.orderBy(orderByFields);
    }

    private String[] getOrderByFields(OrderByInfo obi) {
        List<OrderByInfo.OrderByItem> items = obi.getOrderByItems();
        String[] orderByFields = new String[items.size()];

        for (int i = 0; i < items.size(); i++) {
            // The field is first matched directly against the lowercase column names; failing
            // that, it is looked up as a select-item name and resolved through its position to a
            // column alias.
            String orderField = colAlaisMap.get(items.get(i).getField());
            if (orderField == null) {
                Integer index = MergeManager.findSelectItemIndexByName(obi.getSelectItems(), items.get(i).getField());
                if (index != null) {
                    String colName = indexColMap.get(index);
                    if (colName != null) {
                        orderField = colAlaisMap.get(colName);
                    }
                }
            }
            if (orderField == null) {
                throw new IllegalArgumentException("Select fields should include order by items.");
            }
            // The direction is appended for DataSet.orderBy, giving e.g. myalais_0 desc.
            orderByFields[i] = orderField + (items.get(i).isAsc() ? " asc" : " desc");
        }
        return orderByFields;
    }

    private String[] getGropByFields(GroupByInfo gbi) {
        List<GroupByInfo.GroupByItem> groupByItems = gbi.getGroupByItems();
        int size = groupByItems.size();
        String[] groupByFields = new String[size];
        for (int i = 0; i < size; i++) {
            // Group-by fields are resolved the same way as order-by fields, and any unresolved
            // field aborts the whole grouping with IllegalArgumentException.
            groupByFields[i] = colAlaisMap.get(groupByItems.get(i).getField());
            if (groupByFields[i] == null) {
                Integer index = MergeManager.findSelectItemIndexByName(gbi.getSelectItems(), groupByItems.get(i).getField());
                if (index != null) {
                    String colName = indexColMap.get(index);
                    if (colName != null) {
                        groupByFields[i] = colAlaisMap.get(colName);
                    }
                }
            }
            if (groupByFields[i] == null) {
                throw new IllegalArgumentException("Select fields should include group by items.");
            }
        }
        return groupByFields;
    }
}

/*
 * Keeps lookup maps for a merged result set: lower-cased column names and select-expression text
 * to 1-based column positions, plus the reverse map from position to name. Subclasses set sf and
 * then call flushMetaNameIndex with a result set, which fills the expression map first and then
 * the metadata maps.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;

public abstract class AbstractMergeSet implements MergeSet {
    // meta字段查找のIndex
    protected Map<String, Integer> colMetaNameIndexMap = new HashMap<>(16);
    // meta字段Index查找のField
    protected Map<Integer, String> colIndexNameMap = new HashMap<>(16);
    // expr字段查找のIndex
    protected Map<String, Integer> colExprNameIndexMap = new HashMap<>(16);
    // SELECT SQL解析区域
    protected SelectFeature sf;
    
    protected void flushMetaNameIndex(ResultSet resultSet) throws SQLException {
        flushExprNameIndex();
        flushMetaNameIndex(resultSet.getMetaData());
    }
    
    /**
     * When column names repeat, colMetaNameIndexMap keeps the last position, while colIndexNameMap
     * still holds every position. A SQLException from the metadata is rethrown wrapped.
     */
    protected void flushMetaNameIndex(ResultSetMetaData md) {
        try {
            int cols = md.getColumnCount();
            for (int i = 0; i < cols; i++) {
                String name = md.getColumnName(i + 1).toLowerCase();
                Integer index = i + 1;
                colMetaNameIndexMap.put(name, index);
                colIndexNameMap.put(index, name);
            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
    /**
     * putIfAbsent keeps the first select item for a given expression text, so two items with the
     * same text both map to position 1, not 2.
     */
    protected void flushExprNameIndex() {
        int cols = sf.getSelectItems().size();
        for (int i = 0; i < cols; i++) {
            String aliasName = sf.getSelectItems().get(i).getExpr().toString();
            if (aliasName != null) {
                colExprNameIndexMap.putIfAbsent(aliasName.toLowerCase(), i + 1);
            }
        }
    }
}

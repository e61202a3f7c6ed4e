/*
 * Holds a primary key's constraint name and its ordered columns with their direction, as filled by
 * PgMetaImpl.queryPkInfo and read by createPkIndexSql. The list is created lazily, so it stays
 * null until a column is added or set.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 主键信息类
 * 
 * </pre>
 * 
 *
 */
public class PkInfo {

    protected String indexName;
    
    // 存显式的排序信息
    protected List<IndexColumnString> columnNameList;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
    
    /**
     * Wraps the name and direction, then appends them in call order.
     */
    public void addColumn(String column, boolean asc) {
        IndexColumnString columnString = new IndexColumnString(column, asc);
        addIndexColumn(columnString);
    }
    
    public void addIndexColumn(IndexColumnString columnString) {
        if (columnNameList == null)
            columnNameList = new ArrayList<>(50);
        columnNameList.add(columnString);
    }

    public void setColumnNameList(List<IndexColumnString> columnNameList) {
        this.columnNameList = columnNameList;
    }
    
}

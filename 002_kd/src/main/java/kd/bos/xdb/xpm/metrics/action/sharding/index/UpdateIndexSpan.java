/*
 * Records an index update as a span: the primary-key table, the update SQL text and its bound
 * parameters. All are fixed at construction and printed as table:SQL followed by the parameter
 * list.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 索引信息
 */
public final class UpdateIndexSpan extends ActionSpan implements ShardingSpan {
    private final String pkTable;
    private final String updateSQL;
    /**
     * The list is kept by reference and printed with the list's own toString, for example [1, x].
     */
    private final List<Object> params;

    public UpdateIndexSpan(String pkTable,String updateSQL,List<Object> params){
        this.pkTable=pkTable;
        this.updateSQL=updateSQL;
        this.params=params;
    }

    public String getPKTable() {
        return pkTable;
    }

    public String getUpdateSQL() {
        return updateSQL;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return getSpanNameSegment()+' '+pkTable+':'+updateSQL+' '+params;
    }
}

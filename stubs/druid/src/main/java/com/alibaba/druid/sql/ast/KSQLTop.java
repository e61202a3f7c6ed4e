package com.alibaba.druid.sql.ast;

/**
 * Stand-in for the patched Druid's TOP clause of KSQL (see README, Stand-ins): a TOP whose row
 * count may come with an offset, as in LIMIT. Stock Druid's parser makes none.
 */
public class KSQLTop extends SQLTop {
    private SQLExpr offset;

    public SQLExpr getRowCount() {
        return getExpr();
    }

    public SQLExpr getOffset() {
        return offset;
    }

    public void setOffset(SQLExpr offset) {
        if (offset != null) {
            offset.setParent(this);
        }
        this.offset = offset;
    }
}

/*
 * Holds a parsed statement that renames an object. It carries a process name, a table source, an
 * alter-table flag, a column expression and five separate name parts, fstItem, twoItem, thrItem,
 * mark and fiveItem, each set independently by its parser. Every field is stored exactly as given,
 * with no checks between them. Only the table source takes part in visiting, so code that rewrites
 * names through a visitor must handle the other parts itself.
 */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

public class KSQLPModifyObjectNameStatement extends SQLStatementImpl implements SQLEXECStatement {
    private String processName;
    private SQLExprTableSource tableSource;
    /**
     * Defaults to false until setAlterTable is called. Nothing in this class reads it; it is only
     * handed back through isAlterTable.
     */
    private boolean isAlterTable = false;
    /**
     * Like the name parts below, this stays null unless a setter fills it, and it is not cloned or
     * visited by this class.
     */
    private SQLExpr column;
    /**
     * Each name part is independent and may be null. None depends on another, so setting one never
     * clears or fills the others.
     */
    private SQLName fstItem;
    private SQLName twoItem;
    private SQLName thrItem;
    private SQLName mark;
    private SQLName fiveItem;

    @Override
    public void accept0(SQLASTVisitor visitor) {
        // Only the table source is passed to visitors; the column and the name parts are reachable
        // only through their getters. Stock Druid's visitor has no visit/endVisit for this node.
            acceptChild(visitor, this.tableSource);
    }

    public KSQLPModifyObjectNameStatement() {}

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public KSQLPModifyObjectNameStatement(final DbType dbType) {
        super(dbType);
    }

    @Override
    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(final SQLExprTableSource tableSource) {
        this.tableSource = tableSource;
    }

    public boolean isAlterTable() {
        return isAlterTable;
    }

    public void setAlterTable(boolean alterTable) {
        isAlterTable = alterTable;
    }

    public SQLExpr getColumn() {
        return column;
    }

    public void setColumn(SQLExpr column) {
        this.column = column;
    }

    public SQLName getFstItem() {
        return fstItem;
    }

    public void setFstItem(SQLName fstItem) {
        this.fstItem = fstItem;
    }

    public SQLName getTwoItem() {
        return twoItem;
    }

    public void setTwoItem(SQLName twoItem) {
        this.twoItem = twoItem;
    }

    public SQLName getThrItem() {
        return thrItem;
    }

    public void setThrItem(final SQLName thrItem) {
        this.thrItem = thrItem;
    }

    public SQLName getMark() {
        return mark;
    }

    public void setMark(SQLName mark) {
        this.mark = mark;
    }

    public SQLName getFiveItem() {
        return fiveItem;
    }

    public void setFiveItem(SQLName fiveItem) {
        this.fiveItem = fiveItem;
    }

    /**
     * Wraps the name in a new table source and overwrites any earlier one, including one set
     * through setTableSource.
     */
    public void setName(final SQLName name) {
        SQLExprTableSource tableSource = new SQLExprTableSource(name);
        this.setTableSource(tableSource);
    }
}

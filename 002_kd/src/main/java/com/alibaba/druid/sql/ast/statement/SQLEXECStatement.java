/*
 * A statement whose target table source can be read without knowing its concrete class.
 */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLStatement;

public interface SQLEXECStatement extends SQLStatement {
    SQLExprTableSource getTableSource();
}

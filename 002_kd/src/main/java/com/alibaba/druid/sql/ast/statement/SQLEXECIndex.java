/*
 * Gives read and write access to the index name of statements that carry one.
 */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLName;

public interface SQLEXECIndex {
    SQLName getIndexName();

    void setIndexName(SQLName indexName);
}

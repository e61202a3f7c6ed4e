package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLStatementImpl;

/**
 * Stand-in for the patched Druid's KSQL statement IF EXISTS (query) statements [ELSE statements]
 * (see README, Stand-ins); stock Druid's parser makes none, so only its type is read (by
 * StatementInfo) and it holds no parts.
 */
public class KSQLIfExistsStatement extends SQLStatementImpl {
}

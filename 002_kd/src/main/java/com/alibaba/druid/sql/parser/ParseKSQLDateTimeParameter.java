/*
 * Parses a datetime parameter of the form shown in the error message into an SQLDateExpr. It skips
 * the current token and then needs an identifier named ts followed by a character literal. Any
 * other shape throws ParserException. The literal text is stored unchanged, with no date-format
 * check.
 */
package com.alibaba.druid.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;

public class ParseKSQLDateTimeParameter {
    public static SQLDateExpr parseSQLDateExpr(Lexer lexer, SQLExprParser parser) {
        lexer.nextToken();
        SQLExpr tsExpr = parser.primary();
        // The ts check ignores case, so TS and Ts pass too; a non-identifier here falls straight
        // through to the exception.
        if (tsExpr instanceof SQLIdentifierExpr && ((SQLIdentifierExpr)tsExpr).getName().toLowerCase().equals("ts")){
            SQLExpr dateTimeExpr = parser.primary();
            if (dateTimeExpr instanceof SQLCharExpr) {
                // Skips one more token after the literal, the closing token of the braced form,
                // before the date node is built.
                lexer.nextToken();
                SQLDateExpr expr = new SQLDateExpr();
                expr.setLiteral(((SQLCharExpr)dateTimeExpr).getText());
                return expr;
            }
        }
        throw new ParserException("Parse ksql datetime({ts'yyyy-MM-dd HH:mm:ss'}) error: " + lexer.info());
    }
}

/*
 * Drives SqlStmtParser directly and inspects the DOM objects it builds. Cases cover selects with
 * joins, subqueries and unions, TOP with an offset, DML, DDL, IF and DECLARE blocks, negative
 * defaults, error positions and leading comments. The parse helper gathers every statement of a
 * possibly semicolon-separated text into one list in input order. That is why the tests reach each
 * statement by its position in the source text.
 */
package kd.bos.ksql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;

class SqlStmtParserTest {

	/**
	 * stmtList fills the caller's list in input order rather than returning one, so index 0 is
	 * always the first statement of the text.
	 */
	private static List<SqlStmt> parse(String ksql) throws ParserException {
		List<SqlStmt> stmts = new ArrayList<>();
		new SqlStmtParser(ksql).stmtList(stmts, null);
		return stmts;
	}

	@Test
	void selectWithJoinSubqueryGroupOrderTopAndUnion() throws ParserException {
		SqlStmt stmt = parse("SELECT TOP 5 A.FID, COUNT(*) CNT FROM T_A A INNER JOIN T_B B ON A.FID = B.FID "
				+ "WHERE A.FID IN (SELECT FID FROM T_C) GROUP BY A.FID ORDER BY CNT DESC "
				+ "UNION ALL SELECT FID, 0 FROM T_D").get(0);
		// A trailing UNION ALL makes the statement's select a SqlUnionSelect whose left branch
		// holds the TOP, the join, WHERE, GROUP BY and ORDER BY of the first select.
		SqlUnionSelect union = (SqlUnionSelect) ((SqlSelectStmt) stmt).select;
		assertEquals(SqlUnionSelect.UnionAll, union.option);
		SqlSelect left = (SqlSelect) union.left;
		// TOP 5 is stored as limit.rowCount on the branch it was written in.
		assertEquals(5, left.limit.rowCount);
		// CNT, written right after COUNT(*) with no AS, is read as the second item's alias.
		assertEquals("CNT", ((kd.bos.ksql.dom.SqlSelectItem) left.selectList.get(1)).alias);
		SqlJoinedTableSource join = (SqlJoinedTableSource) left.tableSource;
		assertEquals(SqlJoinedTableSource.InnerJoin, join.joinType);
		assertEquals("A", join.left.alias);
		// IN followed by a subquery produces its own expression type rather than a binary
		// operator.
		assertInstanceOf(SqlInSubQueryExpr.class, left.condition);
		assertEquals(1, left.groupBy.size());
		// DESC is stored as mode 1 on the order item.
		assertEquals(1, ((kd.bos.ksql.dom.SqlOrderByItem) left.orderBy.get(0)).mode);
		// an ORDER BY after the last plain branch sorts the whole union
		union = (SqlUnionSelect) ((SqlSelectStmt) parse("SELECT FID FROM T_A UNION SELECT FID FROM T_B ORDER BY FID").get(0)).select;
		assertEquals(1, union.orderBy.size());
		assertEquals(0, union.right.orderBy.size());
	}

	@Test
	void topWithOffsetPagesInsteadOfAddingAnItem() throws ParserException {
		// The number after the comma is the offset: TOP 20,40 gives row count 20 and offset 40,
		// and 40 does not become a second select item.
		SqlSelect select = (SqlSelect) ((SqlSelectStmt) parse("SELECT TOP 20,40 FID FROM T_A").get(0)).select;
		assertEquals(20, select.limit.rowCount);
		assertEquals(40, select.limit.offset);
		assertEquals(1, select.selectList.size());
	}

	@Test
	void dmlDdlAndBlocks() throws ParserException {
		// Nine statements separated by semicolons, read back as indexes 0 to 8; the last one,
		// DECLARE ... BEGIN ... END, has no trailing semicolon.
		List<SqlStmt> stmts = parse("INSERT INTO T_A (FID, FNAME) VALUES (?, 'x');"
				+ "UPDATE T_A SET FNAME = 'y' WHERE FID = 1;"
				+ "DELETE FROM T_A WHERE FID = 1 OR FNAME IS NULL;"
				+ "CREATE TABLE T_A (FID BIGINT NOT NULL, FNAME NVARCHAR(50) DEFAULT ' ', PRIMARY KEY (FID));"
				+ "ALTER TABLE T_A ADD FQTY DECIMAL(18, 2) NULL;"
				+ "CREATE UNIQUE INDEX IDX_A ON T_A (FNAME DESC);"
				+ "DROP TABLE T_A;"
				+ "IF EXISTS (SELECT 1 FROM T_A) BEGIN DELETE FROM T_A END;"
				+ "DECLARE @N INT BEGIN SET @N = 1 END");
		// Two values, a parameter marker and a literal, for the two listed columns.
		assertEquals(2, ((SqlInsertStmt) stmts.get(0)).insert.valueList.size());
		assertEquals("FNAME", ((kd.bos.ksql.dom.SqlUpdateItem) ((SqlUpdateStmt) stmts.get(1)).update.updateList.get(0)).name);
		// OR is the root of the delete condition, so its operands are the equality and the IS NULL
		// test.
		assertEquals(SqlBinaryOpExpr.BooleanOr, ((SqlBinaryOpExpr) ((SqlDeleteStmt) stmts.get(2)).delete.condition).operator);
		SqlCreateTableStmt create = (SqlCreateTableStmt) stmts.get(3);
		SqlColumnDef fname = (SqlColumnDef) create.columnList.get(1);
		// The type name and its length are kept in separate fields, NVARCHAR and 50.
		assertEquals("NVARCHAR", fname.dataType);
		assertEquals(50, fname.length);
		// The table-level PRIMARY KEY becomes a constraint rather than a column, so columnList
		// holds only FID and FNAME.
		assertEquals(1, create.constraintList.size());
		SqlColumnDef qty = (SqlColumnDef) ((kd.bos.ksql.dom.SqlAlterTableAddItem) ((SqlAlterTableStmt) stmts.get(4)).item).columnDefItemList.get(0);
		// DECIMAL(18, 2) keeps its scale of 2 apart from the precision.
		assertEquals(2, qty.scale);
		SqlCreateIndexStmt index = (SqlCreateIndexStmt) stmts.get(5);
		assertTrue(index.isUnique);
		assertEquals("T_A", index.tableName);
		assertEquals("T_A", ((SqlDropTableStmt) stmts.get(6)).tableName);
		// The true branch holds the single DELETE written between BEGIN and END.
		assertEquals(1, ((SqlIfStmt) stmts.get(7)).trueStmtList.size());
		SqlBlockStmt block = (SqlBlockStmt) stmts.get(8);
		assertEquals("INT", ((SqlBlockStmt.DeclVarItem) block.declItemList.get(0)).dataType);
	}

	@Test
	void negativeDefaultNeedsNoParentheses() throws ParserException {
		// The casts to SqlIntExpr below fail unless the minus sign is folded into the literal,
		// giving -1 and -2 as plain integers.
		List<SqlStmt> stmts = parse("CREATE TABLE T_A (FQTY INT DEFAULT -1 NOT NULL); ALTER TABLE T_A ADD DEFAULT -2 FOR FQTY");
		SqlColumnDef qty = (SqlColumnDef) ((SqlCreateTableStmt) stmts.get(0)).columnList.get(0);
		assertEquals(-1, ((SqlIntExpr) qty.defaultValueExpr).value);
		// NOT NULL after the default still sets allowNull, and to Boolean.FALSE rather than
		// leaving it null.
		assertEquals(Boolean.FALSE, qty.allowNull);
		SqlAlterTableAddDefaultItem item = (SqlAlterTableAddDefaultItem) ((SqlAlterTableStmt) stmts.get(1)).item;
		assertEquals(-2, ((SqlIntExpr) item.value).value);
	}

	@Test
	void syntaxErrorReportsItsPosition() {
		ParserException e = assertThrows(ParserException.class, () -> parse("SELECT FID\nFROM T_A WHERE FID = = 1"));
		assertEquals(2, e.getLine());
		assertEquals(22, e.getColumn());
		// An unterminated string literal is also a parse error.
		assertThrows(ParserException.class, () -> parse("SELECT 'open"));
	}

	@Test
	void commentsBeforeAStatementAreKept() throws ParserException {
		StringBuilder out = new StringBuilder();
		// A comment placed before a statement is attached to that statement, and formatComments
		// writes it back followed by a newline.
		parse("/*ignore*/ DELETE FROM T_A").get(0).formatComments(out);
		assertEquals("/*ignore*/\n", out.toString());
	}
}

/*
 * Checks that TransUtil.translate turns one KSQL text into the SQL of each target dialect, chosen
 * by an integer database type. It also checks that TransUtil.parse yields statement objects whose
 * conditions print back as KSQL that can be translated again. Most cases compare the whole output.
 * Where a type's output runs on after the part of interest, the tests check only a prefix or a
 * fragment. A type without a formatter and text that does not parse must both raise
 * SqlTranslateException.
 */
package kd.bos.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.exception.SqlTranslateException;

class TransUtilTest {

	/**
	 * One query holding TOP, LIKE and ORDER BY, so each dialect must show how it writes the row
	 * limit: a trailing LIMIT, a ROWNUM wrapper, TOP left in place, or FETCH FIRST/NEXT.
	 */
	private static final String TOP = "SELECT TOP 10 FID FROM T_A WHERE FNAME LIKE 'a%' ORDER BY FID";

	@Test
	void sameStatementInEachDatabasesSql() throws SqlTranslateException {
		// Type 5 lower-cases the table name, brackets the predicate, spells out ASC and moves TOP
		// 10 to a trailing LIMIT 10.
		assertEquals("SELECT FID FROM t_a WHERE (FNAME LIKE 'a%') ORDER BY FID ASC LIMIT 10", TransUtil.translate(TOP, 5));
		assertEquals("SELECT * FROM (SELECT FID FROM T_A WHERE (FNAME LIKE 'a%') ORDER BY FID ASC) WHERE ROWNUM <= 10",
				TransUtil.translate(TOP, 2));
		assertEquals("SELECT TOP 10 FID FROM T_A WHERE (FNAME LIKE 'a%') ORDER BY FID ASC", TransUtil.translate(TOP, 3));
		assertEquals("SELECT FID FROM T_A WHERE (FNAME LIKE 'a%') ORDER BY FID ASC FETCH FIRST 10 ROWS ONLY",
				TransUtil.translate(TOP, 1));
		// Only a prefix is compared, because this type's output carries on after FETCH NEXT 10
		// ROWS ONLY.
		assertTrue(TransUtil.translate(TOP, 10).startsWith("SELECT FID FROM t_a WHERE (FNAME LIKE 'a%') ORDER BY FID ASC FETCH NEXT 10 ROWS ONLY"));
		assertEquals("SELECT FID FROM T_A WHERE (FNAME LIKE 'a%') ORDER BY FID ASC LIMIT 10 OFFSET 0", TransUtil.translate(TOP, 101));
		// These types only have to keep the predicate intact, so the output is upper-cased first
		// and the check ignores case changes in keywords or in the 'a%' literal.
		for (int dbType : new int[] { 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 }) {
			assertTrue(TransUtil.translate(TOP, dbType).toUpperCase().contains("FNAME LIKE 'A%'"), "dbType " + dbType);
		}
		String isNull = "SELECT ISNULL(FNAME, 'x') FROM T_A";
		// Function mapping depends on the type: ISNULL becomes NVL under type 2 but is kept as
		// written under type 3.
		assertEquals("SELECT NVL(FNAME, 'x') FROM T_A", TransUtil.translate(isNull, 2));
		assertEquals("SELECT ISNULL(FNAME, 'x') FROM T_A", TransUtil.translate(isNull, 3));
		// DDL column types are mapped too: BIGINT becomes NUMBER (19) and NVARCHAR(50) becomes
		// NVARCHAR2 (50).
		assertEquals("CREATE TABLE T_A (FID NUMBER (19) NOT NULL, FNAME NVARCHAR2 (50))",
				TransUtil.translate("CREATE TABLE T_A (FID BIGINT NOT NULL, FNAME NVARCHAR(50))", 2));
	}

	@Test
	void clausesJoinAndWrapOnlyTheirOwnStatement() throws SqlTranslateException {
		// A bracketed ADD list is split into one ADD per column or constraint, joined by commas
		// within a single ALTER TABLE.
		assertEquals("ALTER TABLE t_a ADD a INTEGER, ADD CONSTRAINT PK_A PRIMARY KEY (A)",
				TransUtil.translate("ALTER TABLE T_A ADD (A INT, CONSTRAINT PK_A PRIMARY KEY (A))", 5));
		// A DELETE that names its target before FROM becomes DELETE FROM target, and the other
		// table moves into a lower-cased using clause.
		assertEquals("DELETE  FROM T_A using t_b WHERE T_A.FID = T_B.FID",
				TransUtil.translate("DELETE T_A FROM T_B WHERE T_A.FID = T_B.FID", 5));
		// The hour difference is the epoch seconds of F2 - F1 divided by 3600 and truncated; for
		// example, a 9000-second gap gives 2.5, which truncates to 2.
		assertEquals("SELECT trunc(date_part('epoch',(F2 - F1)) / 3600) FROM t_a",
				TransUtil.translate("SELECT DATEDIFF(HOUR, F1, F2) FROM T_A", 5));
		// Oracle: DISTINCT is applied before ROWNUM, and the offset wrapper stays inside the FROM
		assertEquals("SELECT * FROM (SELECT DISTINCT FNAME FROM T_A) WHERE ROWNUM <= 5",
				TransUtil.translate("SELECT DISTINCT TOP 5 FNAME FROM T_A", 2));
		// The inner LIMIT 10 OFFSET 20 must stay inside derived table X, so the wrapper's row
		// range is offset+1 to offset+count, that is 21 to 30.
		String paged = TransUtil.translate("SELECT * FROM (SELECT FID FROM T_A ORDER BY FID LIMIT 10 OFFSET 20) X", 2);
		assertTrue(paged.startsWith("SELECT * FROM (SELECT ") && paged.endsWith("BETWEEN 21 AND 30) X"), paged);
	}

	@Test
	void yasdbFunctionTranslatorsMapFunctions() throws SqlTranslateException {
		// Type 20 maps each function on its own: TO_INT becomes a CAST, LOG becomes LN, TO_BLOB of
		// a column passes the column through, and TO_BLOB(NULL) becomes NULL.
		assertEquals("SELECT NVL(FNAME, 'x'), UPPER(FNAME), CAST(FQTY AS INTEGER), LN(FQTY), FNAME, NULL FROM T_A",
				TransUtil.translate("SELECT ISNULL(FNAME, 'x'), UCASE(FNAME), TO_INT(FQTY), LOG(FQTY), TO_BLOB(FNAME), TO_BLOB(NULL) FROM T_A", 20));
		// An unknown function is not passed through; the translation fails, and the message names
		// the function.
		SqlTranslateException e = assertThrows(SqlTranslateException.class,
				() -> TransUtil.translate("SELECT NO_SUCH_FN(FID) FROM T_A", 20));
		assertTrue(e.getMessage().contains("NO_SUCH_FN"));
	}

	@Test
	void yasdbDateNameMillisecondsReadATimestamp() throws SqlTranslateException {
		// a DATE has no fractional seconds for 'FF3'
		assertEquals("SELECT TO_CHAR(TO_TIMESTAMP('2024-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS'), 'SSxFF3') FROM T_A",
				TransUtil.translate("SELECT DATENAME(MS, '2024-01-02 03:04:05') FROM T_A", 20));
	}

	/**
	 * On each listed type, LEFT(x, n) must come out as SUBSTR(x, 1, n), starting at position 1 so
	 * that the first character is kept.
	 */
	@Test
	void leftKeepsTheFirstCharacterWhereItBecomesSubstr() throws SqlTranslateException {
		for (int dbType : new int[] { 12, 14, 15, 16, 18, 20, 101 }) {
			assertTrue(TransUtil.translate("SELECT LEFT(FNAME, 2) FROM T_A", dbType).contains("SUBSTR(FNAME, 1, 2)"), "dbType " + dbType);
		}
	}

	@Test
	void compositeConditionPrintsItsKsqlForTheChangeCaptureIdQuery() throws SqlTranslateException {
		// 017's DtsDeleteStmtHandler: "select <pk> from <table> where " + condition
		SqlDeleteStmt delete = (SqlDeleteStmt) TransUtil.parse(
				"DELETE FROM T_CHK_ITEM WHERE FID IN (?, ?) OR FNAME LIKE 'a%' AND NOT FQTY > ISNULL(FMIN, 0)").get(0);
		// toString on a condition prints KSQL rather than a dialect, so ISNULL is still present
		// and the text can go back through translate.
		String where = delete.delete.condition.toString();
		assertEquals("FID IN (?, ?) OR (FNAME LIKE 'a%') AND NOT ((FQTY > ISNULL(FMIN, 0)))", where);
		// Re-translated for type 5, the AND side is grouped under the OR, and ISNULL becomes a
		// CASE WHEN ... IS NULL expression.
		assertEquals("SELECT FID FROM t_chk_item WHERE (FID IN (?, ?) OR ((FNAME LIKE 'a%') AND NOT ((FQTY > "
				+ "CASE WHEN FMIN IS NULL THEN 0 ELSE FMIN END))))", TransUtil.translate("select fid from T_CHK_ITEM where " + where, 5));
	}

	@Test
	void databaseWithoutFormatterAndBadTextAreRejected() {
		// Type 4 is rejected even for valid KSQL, while the misspelt SELEC fails for every type.
		assertThrows(SqlTranslateException.class, () -> TransUtil.translate("SELECT 1", 4));
		assertThrows(SqlTranslateException.class, () -> TransUtil.translate("SELEC 1", 5));
	}
}

/*
 * Turns parsed statement trees (SqlStmt and its expression nodes) into SQL text for a database
 * whose catalog lives in QSYS2 and SYSIBM, by overriding hooks of the DB2SQLFormater it extends.
 * Every format method appends to the inherited buffer and recurses through formatExpr for
 * sub-expressions, so output order is exactly call order, and a thrown FormaterException leaves a
 * partly written buffer. format runs the inherited statement pass first and then prepends any
 * collected WITH entries. Pseudo-columns and pseudo-tables named by Token constants are rewritten
 * to catalog column names in select lists, aggregate arguments and plain identifiers. When a
 * catalog pseudo-table is queried, a TABLE_SCHEMA filter from options is added to the WHERE
 * clause.
 */
package kd.bos.ksql.formater;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Holds no fields of its own: output goes to the inherited buffer, settings come from options, and
 * values shared between steps, such as the identity column name, go into the inherited context
 * map.
 */
public class DB2AS400SQLFormater extends DB2SQLFormater {

	@Override
	public String format(Collection stmtList) throws FormaterException {
		// Let the inherited formatter render every statement into buffer first; the SubQuery lists
		// read below are taken only after that pass has run.
		super.format(stmtList);
		StringBuilder subQueriesBuffer = new StringBuilder();
		if (stmtList != null && stmtList.size() > 0) {
			for (Iterator iterator = stmtList.iterator(); iterator.hasNext();) {
				SqlStmt stmt = (SqlStmt) iterator.next();
				// A statement may carry a List under the extended attribute key "SubQuery"; its
				// entries are appended by their toString, with " ," written between entries of the
				// same list.
				List subQueries = (List) stmt.extendedAttributes().get("SubQuery");
				if (subQueries != null && subQueries.size() > 0) {
					for (int i = 0; i < subQueries.size(); i++) {
						if (i > 0) {
							subQueriesBuffer.append(" ,");
						}
						subQueriesBuffer.append(subQueries.get(i));
					}
				}
			}

		}
		// The output is prefixed only when at least one entry was gathered: with entries e1 and e2
		// the result is "WITH e1 ,e2 " followed by the rendered statements, otherwise the buffer
		// text is returned unchanged.
		if (subQueriesBuffer.toString() != null && subQueriesBuffer.toString().length() > 0) {
			StringBuilder sb = new StringBuilder("WITH ");
			sb.append(subQueriesBuffer).append(" ").append(buffer);
			return sb.toString();
		} else {
			return buffer.toString();
		}

	}

	@Override
	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		// Lists columns from the SYSCOLUMNS catalog view and renames catalog columns to the
		// generic names callers read, such as COLUMN_NAME and DATA_TYPE; DATA_PRECISION is always
		// the constant -1 because no precision column is selected.
		buffer.append(
				"SELECT NAME AS COLUMN_NAME, TYPENAME AS DATA_TYPE, LENGTH AS DEFAULT_LENGTH, -1 DATA_PRECISION, SCALE DATA_SCALE, NULLS, TBNAME TABLE_NAME");
		buffer.append(" FROM ").append(sysSchema()).append(".SYSCOLUMNS ");
		// With no table name the query covers every table, narrowed only by the configured schema
		// when one is set. With a name, TBNAME is compared to UCASE of the given name, so a
		// lower-case name such as t_order still matches an upper-case catalog entry.
		if (stmt.tableName == null || stmt.tableName.length() == 0) {
			if (options.getTableSchema() != null) {
				buffer.append(" WHERE TABLE_SCHEMA = '").append(options.getTableSchema()).append("'");
			}
		} else {
			buffer.append(" WHERE TBNAME = UCASE('").append(stmt.tableName).append("')");
			if (options.getTableSchema() != null) {
				buffer.append(" AND TABLE_SCHEMA = '").append(options.getTableSchema()).append("'");
			}
		}
		// Ordering by COLNO returns the columns in their defined position order rather than by
		// name.
		buffer.append(" ORDER BY COLNO");
	}

	@Override
	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		// Reads base tables only, TYPE 'T', from SYSTABLES and drops rows whose CREATOR equals the
		// system schema name, so objects owned by that schema are left out; the TABLE_SCHEMA
		// filter is added only when options name a schema.
		buffer.append("SELECT NAME, CREATOR, CTIME, REMARKS, PACKED_DESC, COLCOUNT FROM ").append(sysSchema())
				.append(".SYSTABLES");
		buffer.append(" WHERE TYPE = 'T' AND CREATOR != '").append(sysSchema()).append("'");
		if (options.getTableSchema() != null) {
			buffer.append(" AND TABLE_SCHEMA='").append(options.getTableSchema()).append("'");
		}
		buffer.append(" ORDER BY NAME");
	}

	/**
	 * Emits the type and constraint clauses of a column without its name. The type mapping and the
	 * order of clauses are the same as in formatColumnDef below, so a change to one should be
	 * mirrored in the other.
	 */
	@Override
	protected void formatAlterColumnType(SqlColumnDef column) throws FormaterException {
		// Source type names are matched case-insensitively, so decimal and DECIMAL behave the
		// same. DECIMAL keeps both precision and scale: precision 18 and scale 4 give DECIMAL (18,
		// 4).
		if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("DECIMAL (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("TINYINT")) {
			buffer.append("SMALLINT");
		} else if (column.dataType.equalsIgnoreCase("DATETIME")) {
			buffer.append("TIMESTAMP");
		} else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1208");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
			buffer.append("VARGRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1200");
		} else if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			buffer.append("GRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1208");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("INT") && column.autoIncrement) {
			buffer.append("INTEGER GENERATED ALWAYS AS IDENTITY");
			context.put("Identity", column.name);
		} else {
			buffer.append(column.dataType);
		}
		// Only an allowNull of Boolean.FALSE emits NOT NULL. A null allowNull leaves nullability
		// to the database default, and TRUE emits nothing either, whether or not the column is a
		// primary key.
		if (column.allowNull == null || column.allowNull != Boolean.TRUE) {
			if (column.allowNull == null || column.allowNull != Boolean.FALSE) {
				DisCardUtil.discard();
			} else {
				buffer.append(" NOT NULL");
			}
		} else {
			if (column.isPrimaryKey) {
				// nochange
			} else {
				DisCardUtil.discard();
			}
		}
		// Clauses follow a fixed order: DEFAULT, named CONSTRAINT, PRIMARY KEY, UNIQUE, CHECK. The
		// default and check expressions go through formatExpr, so function and identifier
		// translations also apply inside the column definition.
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			this.formatExpr(column.defaultValueExpr);
		}
		// A non-empty constraint name is passed to validConstraintName before it is written after
		// the CONSTRAINT keyword.
		if (column.containtName != null && column.containtName.length() != 0) {
			validConstraintName(column.containtName);
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}

		if (column.isPrimaryKey) {
			buffer.append(" PRIMARY KEY");
		}
		if (column.isUnique) {
			buffer.append(" UNIQUE");
		}
		if (column.checkExpr != null) {
			buffer.append(" CHECK (");
			this.formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		// Writes the column name, one space, then the same type mapping and clauses as
		// formatAlterColumnType. For example, a VARCHAR column code of length 50 with allowNull
		// FALSE and default 'x' becomes code VARCHAR (50) CCSID 1208 NOT NULL DEFAULT 'x'.
		buffer.append(column.name);
		buffer.append(" ");
		if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("DECIMAL (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("TINYINT")) {
			buffer.append("SMALLINT");
		} else if (column.dataType.equalsIgnoreCase("DATETIME")) {
			buffer.append("TIMESTAMP");
		} else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1208");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
			buffer.append("VARGRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1200");
		} else if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			buffer.append("GRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" CCSID 1208");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
			buffer.append(" FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("INT") && column.autoIncrement) {
			buffer.append("INTEGER GENERATED ALWAYS AS IDENTITY");
			context.put("Identity", column.name);
		} else {
			buffer.append(column.dataType);
		}
		if (column.allowNull == null || column.allowNull != Boolean.TRUE) {
			if (column.allowNull == null || column.allowNull != Boolean.FALSE) {
				DisCardUtil.discard();
			} else {
				buffer.append(" NOT NULL");
			}
		} else {
			if (column.isPrimaryKey) {
				// nochange
			} else {
				DisCardUtil.discard();
			}
		}
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			this.formatExpr(column.defaultValueExpr);
		}
		if (column.containtName != null && column.containtName.length() != 0) {
			validConstraintName(column.containtName);
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}

		if (column.isPrimaryKey) {
			buffer.append(" PRIMARY KEY");
		}
		if (column.isUnique) {
			buffer.append(" UNIQUE");
		}
		if (column.checkExpr != null) {
			buffer.append(" CHECK (");
			this.formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	@Override
	protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
		// National character literals are written as a plain quoted literal with no N prefix, the
		// stored text placed between single quotes.
		buffer.append("'");
		buffer.append(expr.text);
		buffer.append("'");
	}

	@Override
	protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
		// For a qualified call such as owner.f(...), the owner expression and a dot are written
		// first and the translated function follows.
		if (expr.owner != null) {
			this.formatExpr(expr.owner);
			buffer.append('.');
		}

		// Upper-casing with Locale.ENGLISH makes name matching case-insensitive and independent of
		// the JVM default locale, where a Turkish locale would change the case of i. Each branch
		// below checks the argument count and throws FormaterException carrying the count when it
		// does not match.
		String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
		if (methodNameI.compareTo("ABS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ABS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ACOS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ACOS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ASIN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ASIN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ATAN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ATAN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ATN2") == 0) {
			// ATN2 swaps its arguments: ATN2(a, b) is written ATAN2(b, a).
			if (expr.parameters.size() == 2) {
				buffer.append("ATAN2(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CEILING") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("CEILING(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("COS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("COS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("EXP") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("EXP(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("FLOOR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("FLOOR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("MOD") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("MOD(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LOG") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LOG(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("POWER") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("POWER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ROUND") == 0) {
			// ROUND takes two or three arguments. The third must be an integer literal, parsed
			// from its text: 0 keeps ROUND, any other value turns the call into TRUNC with the
			// first two arguments, so ROUND(x, 2, 1) becomes TRUNC(x, 2). A non-literal third
			// argument raises FormaterException.
			if (expr.parameters.size() == 2) {
				buffer.append("ROUND(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
				if (thirdExpr instanceof SqlIntExpr) {
					int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
					if (val == 0) {
						buffer.append("ROUND(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(", ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")");
					} else {
						buffer.append("TRUNC(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(", ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")");
					}
				} else {
					throw new FormaterException("ERROR");
				}
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SIGN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SIGN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SIN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SIN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SQRT") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SQRT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("TAN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("TAN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("ASCII") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ASCII(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CHAR") == 0) {
			// CHAR(n) is written as CHR(n); the target's CHAR name is used instead for string
			// conversion, as in the CONVERT and TO_CHAR branches below.
			if (expr.parameters.size() == 1) {
				buffer.append("CHR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CHARINDEX") == 0) {
			// CHARINDEX keeps its argument order, the string searched for first, and maps to
			// LOCATE; an optional third argument is passed on as the start position.
			if (expr.parameters.size() == 2) {
				buffer.append("LOCATE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				buffer.append("LOCATE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CONCAT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("CONCAT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LEFT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("LEFT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LEN") == 0) {
			// LEN and LENGTH both become LENGTH, LOWER and LCASE both become LCASE, and UPPER and
			// UCASE both become UCASE, so either source spelling gives the same output.
			if (expr.parameters.size() == 1) {
				buffer.append("LENGTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LENGTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LENGTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LOWER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LCASE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LCASE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("LTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("REPLACE") == 0) {
			if (expr.parameters.size() == 3) {
				buffer.append("REPLACE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("RIGHT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("RIGHT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("RTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("RTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SOUNDEX") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SOUNDEX(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SUBSTRING") == 0) {
			// SUBSTRING needs exactly three arguments and becomes SUBSTR. A literal start of 0 is
			// replaced in the expression tree by the literal 1, so SUBSTRING(s, 0, 3) is written
			// SUBSTR(s, 1, 3) and the node stays changed afterwards; a negative literal start
			// raises FormaterException, and a non-literal start is passed through unchecked.
			if (expr.parameters.size() == 3) {
				buffer.append("SUBSTR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				if (expr.parameters.get(1) instanceof SqlIntExpr) {
					int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
					if (startIndex < 1) {
						if (startIndex == 0) {
							expr.parameters.set(1, new SqlIntExpr(1));
						}
						if (startIndex < 0) {
							throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 0.");
						}
					}
				}
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("TRIM") == 0) {
			if (expr.parameters.size() == 1) {
				// TRIM is written as nested LTRIM(RTRIM(x)), trimming both ends of the value.
				buffer.append("LTRIM(RTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append("))");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("UCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UCASE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("UPPER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UCASE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CONVERT") == 0) {
			// CONVERT reads its target type from an identifier first argument: DATETIME gives
			// TIMESTAMP(x), VARCHAR gives CHAR(x), and any other identifier raises
			// FormaterException naming the type. Only the second argument is formatted.
			if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
				String targetTypeName = ((SqlIdentifierExpr) expr.parameters.get(0)).value;
				if (targetTypeName.compareToIgnoreCase("DATETIME") == 0) {
					buffer.append("TIMESTAMP(");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if (targetTypeName.compareToIgnoreCase("VARCHAR") == 0) {
					buffer.append("CHAR(");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else {
					throw new FormaterException("not support Type: " + targetTypeName);
				}
			}
		} else if (methodNameI.compareTo("CURDATE") == 0) {
			// CURDATE maps to CURRENT DATE and CURTIME to CHAR(CURRENT TIME), so CURTIME yields a
			// string rather than a time value; GETDATE and NOW further down both map to CURRENT
			// TIMESTAMP.
			if (expr.parameters.size() == 0) {
				buffer.append("CURRENT DATE");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CURTIME") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("CHAR(CURRENT TIME)");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DATEADD") == 0) {
			// Two-argument DATEADD treats its first argument as a count of seconds: DATEADD(30, d)
			// becomes d + 30 SECOND. The output puts the date first and the amount second, the
			// reverse of the argument order.
			if (expr.parameters.size() == 2) {
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" + ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" SECOND");
			} else if (expr.parameters.size() == 3) {
				// With three arguments the first is a datepart identifier, upper-cased and matched
				// against fixed aliases: YEAR/YY/YYYY, MONTH/MM/M, DAY/DD/D, HOUR/HH, MINUTE/MI/N,
				// SECOND/SS/S. DATEADD(MM, 2, d) becomes d + 2 MONTH; an unknown alias raises not
				// support datepart, and an empty one raises illegal datepart.
				SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
				if (datepartExpr instanceof SqlIdentifierExpr) {
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if (datepart != null && datepart.length() != 0) {
						datepart = datepart.toUpperCase(Locale.ENGLISH);
						if (!"YEAR".equals(datepart) && !"YY".equals(datepart) && !"YYYY".equals(datepart)) {
							if (!"MONTH".equals(datepart) && !"MM".equals(datepart) && !"M".equals(datepart)) {
								if (!"DAY".equals(datepart) && !"DD".equals(datepart) && !"D".equals(datepart)) {
									if (!"HOUR".equals(datepart) && !"HH".equals(datepart)) {
										if (!"MINUTE".equals(datepart) && !"MI".equals(datepart)
												&& !"N".equals(datepart)) {
											if (!"SECOND".equals(datepart) && !"SS".equals(datepart)
													&& !"S".equals(datepart)) {
												throw new FormaterException("not support datepart:" + datepart);
											} else {
												formatExpr((SqlExpr) expr.parameters.get(2));
												buffer.append(" + ");
												formatExpr((SqlExpr) expr.parameters.get(1));
												buffer.append(" SECOND");
											}
										} else {
											formatExpr((SqlExpr) expr.parameters.get(2));
											buffer.append(" + ");
											formatExpr((SqlExpr) expr.parameters.get(1));
											buffer.append(" MINUTE");
										}
									} else {
										formatExpr((SqlExpr) expr.parameters.get(2));
										buffer.append(" + ");
										formatExpr((SqlExpr) expr.parameters.get(1));
										buffer.append(" HOUR");
									}
								} else {
									formatExpr((SqlExpr) expr.parameters.get(2));
									buffer.append(" + ");
									formatExpr((SqlExpr) expr.parameters.get(1));
									buffer.append(" DAY");
								}
							} else {
								formatExpr((SqlExpr) expr.parameters.get(2));
								buffer.append(" + ");
								formatExpr((SqlExpr) expr.parameters.get(1));
								buffer.append(" MONTH");
							}
						} else {
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append(" + ");
							formatExpr((SqlExpr) expr.parameters.get(1));
							buffer.append(" YEAR");
						}
					} else {
						throw new FormaterException("illegal datepart.");
					}
				}
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DATEDIFF") == 0) {
			if (expr.parameters.size() == 2) {
				// Two-argument DATEDIFF gives seconds from the first value to the second: whole
				// days times 86400 plus the difference of seconds since midnight. For a start at
				// 23:00 and an end one day later at 01:00, that is 1 * 86400 + 3600 - 82800 =
				// 7200.
				buffer.append("(DAYS(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(") - DAYS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")) * 60 * 60 * 24 + MIDNIGHT_SECONDS(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(") - MIDNIGHT_SECONDS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				if (expr.parameters.size() == 3) {
					if (expr.parameters.size() == 3) {
						// Three-argument DATEDIFF accepts the same datepart aliases as DATEADD and
						// always subtracts the second argument from the third. DAY and finer units
						// start from the DAYS difference and scale it: HOUR multiplies by 24,
						// MINUTE by 24 * 60 and SECOND by 24 * 60 * 60, so the time of day is not
						// counted in these units.
						SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
						if (!(datepartExpr instanceof SqlIdentifierExpr)) {
							throw new FormaterException("illegal datepart.");
						} else {
							String datepart = ((SqlIdentifierExpr) datepartExpr).value;
							if (datepart == null || datepart.length() == 0) {
								throw new FormaterException("illegal datepart.");
							} else {
								datepart = datepart.toUpperCase(Locale.ENGLISH);
								if (!"YEAR".equals(datepart) && !"YY".equals(datepart) && !"YYYY".equals(datepart)) {
									if (!"MONTH".equals(datepart) && !"MM".equals(datepart)
											&& !"M".equals(datepart)) {
										if (!"DAY".equals(datepart) && !"DD".equals(datepart)
												&& !"D".equals(datepart)) {
											if (!"HOUR".equals(datepart) && !"HH".equals(datepart)) {
												if (!"MINUTE".equals(datepart) && !"MI".equals(datepart)
														&& !"N".equals(datepart)) {
													if (!"SECOND".equals(datepart) && !"SS".equals(datepart)
															&& !"S".equals(datepart)) {
														throw new FormaterException("not support datepart:" + datepart);
													} else {
														buffer.append("((DAYS (");
														formatExpr((SqlExpr) expr.parameters.get(2));
														buffer.append(") - DAYS (");
														formatExpr((SqlExpr) expr.parameters.get(1));
														buffer.append(")) * 24 * 60 * 60)");
													}
												} else {
													buffer.append("((DAYS (");
													formatExpr((SqlExpr) expr.parameters.get(2));
													buffer.append(") - DAYS (");
													formatExpr((SqlExpr) expr.parameters.get(1));
													buffer.append(")) * 24 * 60)");
												}
											} else {
												buffer.append("((DAYS (");
												formatExpr((SqlExpr) expr.parameters.get(2));
												buffer.append(") - DAYS (");
												formatExpr((SqlExpr) expr.parameters.get(1));
												buffer.append(")) * 24)");
											}
										} else {
											buffer.append("(DAYS (");
											formatExpr((SqlExpr) expr.parameters.get(2));
											buffer.append(") - DAYS (");
											formatExpr((SqlExpr) expr.parameters.get(1));
											buffer.append("))");
										}
									} else {
										// MONTH counts from the year and month fields: with a year
										// difference of 1, a start in month 11 and an end in month
										// 2, the result is 1 * 12 + 2 - 11 = 3. YEAR below is just
										// the difference of the year fields.
										buffer.append("((YEAR(");
										formatExpr((SqlExpr) expr.parameters.get(2));
										buffer.append(") - YEAR(");
										formatExpr((SqlExpr) expr.parameters.get(1));
										buffer.append(")) * 12 + MONTH(");
										formatExpr((SqlExpr) expr.parameters.get(2));
										buffer.append(") - MONTH(");
										formatExpr((SqlExpr) expr.parameters.get(1));
										buffer.append("))");
									}
								} else {
									buffer.append("(YEAR(");
									formatExpr((SqlExpr) expr.parameters.get(2));
									buffer.append(") - YEAR(");
									formatExpr((SqlExpr) expr.parameters.get(1));
									buffer.append("))");
								}
							}
						}
					} else {
						throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
					}
				}
			}
		} else if (methodNameI.compareTo("DAYNAME") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DAYNAME(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DATENAME") == 0) {
			if (expr.parameters.size() == 2) {
				// DATENAME ignores its first argument and always returns DAYNAME of the second,
				// whatever datepart is named.
				buffer.append("DAYNAME(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DAY(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DAYOFWEEK(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DAYOFYEAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("GETDATE") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("CURRENT TIMESTAMP");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("HOUR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("HOUR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("MINUTE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("MINUTE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("MONTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("MONTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("MONTHNAME") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("MONTHNAME(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("NOW") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("CURRENT TIMESTAMP");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("QUARTER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("QUARTER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("SECOND") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SECOND(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("WEEK") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("WEEK(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("YEAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("YEAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else {
			if (methodNameI.compareTo("TO_DATE") == 0) {
				this.format_TO_DATE_Invoke(expr);
			} else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
				if (expr.parameters.size() == 2) {
					// MONTHS_BETWEEN(a, b) uses the same year-and-month arithmetic as DATEDIFF
					// with MONTH, but as a minus b, so a later first argument gives a positive
					// count; days within the month do not affect the result.
					buffer.append("((YEAR(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(") - YEAR(");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")) * 12 +");
					buffer.append("MONTH(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(") - MONTH(");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append("))");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
				if (expr.parameters.size() == 2) {
					// ADD_MONTHS(d, 3) becomes (d + 3 MONTH); ADD_YEARS, ADD_DAYS, ADD_HOURS,
					// ADD_MINUTES and ADD_SECONDS differ only in the unit keyword. The outer
					// parentheses keep the sum together when it sits inside a larger expression.
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" MONTH)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_YEARS") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" YEAR)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_DAYS") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" DAY)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_HOURS") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" HOUR)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" MINUTE)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" SECOND)");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("ISNULL") == 0) {
				if (expr.parameters.size() == 2) {
					// ISNULL(a, b) maps to coalesce(a, b), which yields b when a is null.
					buffer.append("coalesce(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("NULLIF") == 0) {
				if (expr.parameters.size() == 2) {
					buffer.append("NULLIF(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else {
					throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
				}
			} else if (methodNameI.compareTo("TOCHAR") != 0 && methodNameI.compareTo("TO_CHAR") != 0) {
				if (methodNameI.compareTo("TO_DECIMAL") != 0 && methodNameI.compareTo("DECIMAL") != 0
						&& methodNameI.compareTo("DEC") != 0) {
					// TO_NUMBER and DOUBLE both become DOUBLE(x) and take exactly one argument.
					if (methodNameI.compareTo("TO_NUMBER") == 0 || methodNameI.compareTo("DOUBLE") == 0) {
						if (expr.parameters.size() == 1) {
							buffer.append("DOUBLE(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(")");
						} else {
							throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
						}
					} else if (methodNameI.compareTo("TO_INTEGER") != 0 && methodNameI.compareTo("INT") != 0
							&& methodNameI.compareTo("INTEGER") != 0 && methodNameI.compareTo("TO_INT") != 0) {
						// TO_NVARCHAR casts to VARGRAPHIC with CCSID 1200 and TO_VARCHAR to
						// VARCHAR with CCSID 1208. With one argument the length is 1, so
						// TO_VARCHAR(x) yields CAST(x AS VARCHAR(1) CCSID 1208); a second argument
						// supplies the length, so TO_VARCHAR(x, 20) gives VARCHAR(20).
						if (methodNameI.compareTo("TO_NVARCHAR") == 0 || methodNameI.compareTo("TONVARCHAR") == 0) {
							if (expr.parameters.size() == 1) {
								buffer.append("CAST(");
								formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append(" AS VARGRAPHIC(1) CCSID 1200");
								buffer.append(")");
							} else if (expr.parameters.size() == 2) {
								buffer.append("CAST(");
								formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append(" AS VARGRAPHIC(");
								formatExpr((SqlExpr) expr.parameters.get(1));
								buffer.append(") CCSID 1200");
								buffer.append(")");
							} else {
								throw new FormaterException("Unrecognized parameters");
							}
						} else if (methodNameI.compareTo("TO_VARCHAR") == 0 || methodNameI.compareTo("TOVARCHAR") == 0) {
							if (expr.parameters.size() == 1) {
								buffer.append("CAST(");
								formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append(" AS VARCHAR(1) CCSID 1208");
								buffer.append(")");
							} else if (expr.parameters.size() == 2) {
								buffer.append("CAST(");
								formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append(" AS VARCHAR(");
								formatExpr((SqlExpr) expr.parameters.get(1));
								buffer.append(") CCSID 1208");
								buffer.append(")");
							} else {
								throw new FormaterException("Unrecognized parameters");
							}
						} else if (methodNameI.compareTo("NEWID") == 0) {
							if (expr.parameters.size() == 0) {
								buffer.append("NEWID()");
							} else {
								throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
							}
						} else if (methodNameI.compareTo("NEWBOSID") == 0) {
							if (expr.parameters.size() == 1) {
								buffer.append("NEWBOSID(");
								formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append(")");
							} else {
								throw new FormaterException("Unrecognized parameters");
							}
						} else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
							// NATIVE_TYPE expects one string literal naming a type: the argument
							// is cast to SqlCharExpr, its text is mapped through
							// DataType.getDataType(9).nativeType, and the result is written as a
							// new string literal.
							if (expr.parameters.size() == 1) {
								SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
								String type = cexpr.text;
								type = DataType.getDataType(9).nativeType(type);
								formatExpr(new SqlCharExpr(type));
							} else {
								throw new FormaterException("ERROR parameterNATIVE_TYPE");
							}

						} else {
							// Any other function name goes to the inherited
							// formeatUnkownMethodInvokeExpr, after the owner prefix, if any, has
							// already been written.
							formeatUnkownMethodInvokeExpr(expr);
						}
					} else {
						// Reached for TO_INTEGER, INT, INTEGER and TO_INT with exactly one
						// argument: a value becomes FLOOR(INT(x)), while a NULL literal is cast to
						// INT so the expression still carries a type.
						if (expr.parameters.size() != 1) {
							throw new FormaterException("ERROR");
						} else {
							if (!(expr.parameters.get(0) instanceof SqlNullExpr)) {
								buffer.append("FLOOR(INT(");
								this.formatExpr((SqlExpr) expr.parameters.get(0));
								buffer.append("))");
							} else {
								buffer.append("CAST (");
								this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
								buffer.append(" AS INT)");
							}
						}
					}
				} else {
					// Reached for TO_DECIMAL, DECIMAL and DEC. One argument gives DECIMAL(x), or a
					// NULL cast to DECIMAL(1); three arguments give DECIMAL(x, p, s), where p and
					// s are appended by the nodes' toString rather than through formatExpr.
					if (expr.parameters.size() == 1) {
						if (!(expr.parameters.get(0) instanceof SqlNullExpr)) {
							buffer.append("DECIMAL(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(")");
						} else {
							buffer.append("CAST (");
							this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
							buffer.append(" AS DECIMAL(1))");
						}
					} else if (expr.parameters.size() == 3) {
						buffer.append("DECIMAL(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(", ");
						buffer.append(expr.parameters.get(1));
						buffer.append(", ");
						buffer.append(expr.parameters.get(2));
						buffer.append(")");
					} else {
						throw new FormaterException("TO_DECIMAL\'s parameters num: " + expr.parameters.size());
					}
				}
			} else if (expr.parameters.size() == 1) {
				// One-argument TO_CHAR: an integer, long or double literal is cast to CHAR(50) and
				// trimmed, any other value goes through CHAR(x) and is trimmed, and a NULL literal
				// is cast to CHAR(1). The trims remove the blank padding of a fixed-length CHAR
				// result.
				if (!(expr.parameters.get(0) instanceof SqlNullExpr)) {
					if ((expr.parameters.get(0) instanceof SqlIntExpr)
							|| (expr.parameters.get(0) instanceof SqlLongExpr)
							|| (expr.parameters.get(0) instanceof SqlDoubleExpr)) {
						buffer.append("LTRIM(RTRIM(");
						buffer.append("CAST(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(" AS CHAR(50)");
						buffer.append(")))");
					} else {
						buffer.append("LTRIM(RTRIM(CHAR(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(")))");
					}
				} else {
					buffer.append("CAST (");
					formatNullExpr((SqlNullExpr) expr.parameters.get(0));
					buffer.append(" AS CHAR(1))");
				}

			} else {
				// Two-argument TO_CHAR supports only the two date formats compared here, matched
				// case-insensitively against the second argument's toString, and writes
				// VARCHAR_FORMAT with that format.
				if (expr.parameters.size() == 2
						&& expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {

					buffer.append("VARCHAR_FORMAT(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(", \'YYYY-MM-DD HH24:MI:SS\')");
					return;
				} else if (expr.parameters.size() == 2
						&& expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
					buffer.append("VARCHAR_FORMAT(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(", \'YYYY-MM-DD\')");
					return;
				} else if (expr.parameters.size() == 3
						&& expr.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
					if (expr.parameters.get(2) instanceof SqlCharExpr) {
						String style = expr.parameters.get(2).toString();
						// The pattern is split at D: two or more D characters give three or more
						// parts and are rejected, and a pattern of only D splits to no parts and
						// is rejected too.
						if (style.split("D").length <= 0 || style.split("D").length >= 3)
							throw new FormaterException(
									"TO_CHAR()\'s NUMBER style: " + expr.parameters.get(2) + " is not valid.");
						char[] integerStyle = style.split("D")[0].toCharArray();
						// a style without 'D' has no radix part
						char[] radixStyle = style.split("D").length > 1 ? style.split("D")[1].toCharArray()
								: new char[0];
						// Only 9 characters count as digit positions: for 99,990D99 the integer
						// part has 4 nines and the radix part 2, so the value is written as
						// DECIMAL(x, 6, 2).
						int countInteger = 0;
						for (int i = 0; i < integerStyle.length; ++i) {
							if (integerStyle[i] == '9')
								++countInteger;
						}
						int countradix = 0;
						for (int i = 0; i < radixStyle.length; ++i) {
							if (radixStyle[i] == '9')
								++countradix;
						}
						// Precision is the total of counted nines and scale is the radix nines;
						// CHAR and both trims then turn the decimal into text without padding.
						buffer.append("LTRIM(RTRIM(CHAR(");
						buffer.append("DECIMAL(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(", ");
						buffer.append((countInteger + countradix));
						buffer.append(", ");
						buffer.append(countradix);
						buffer.append("))))");
						return;
					} else if (expr.parameters.get(2) instanceof SqlIntExpr) {
						SqlIntExpr intExpr = (SqlIntExpr) expr.parameters.get(2);
						// An integer style of zero or less rounds to that many places, keeps no
						// fraction and prints the BIGINT, so a value of 12.6 with style 0 gives
						// 13.
						if (intExpr.value <= 0) {
							buffer.append("RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(",");
							formatExpr((SqlExpr) intExpr);
							buffer.append("), 31, 0)))))");
							return;
						} else {

							// A positive style n builds the integer part, a dot and the fraction
							// separately. The CASE adds '-' for values strictly between -1 and 0,
							// because their BIGINT is 0 and would drop the sign: for x = -0.5 and
							// n = 1 the integer part prints as 0 and gets the '-' prefix.
							buffer.append("CASE WHEN ((");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append("<0) AND (");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(">-1)) THEN ");

							buffer.append("'-' || RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(", ");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append("), 31,");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append(")))))");

							buffer.append(" ELSE RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(", ");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append("), 31,");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append("))))) END");

							// The fraction is the text after the first dot of
							// CHAR(DECIMAL(ROUND(x, n), 31, n)); LOCATE finds the dot and +1
							// starts SUBSTR just past it, so -0.5 with n = 1 ends as -0.5.
							buffer.append("||'.'||RTRIM(LTRIM(SUBSTR(CHAR(DECIMAL(ROUND(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(", ");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append("), 31,");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append(")),LOCATE('.' ,CHAR(DECIMAL(ROUND(");
							formatExpr((SqlExpr) expr.parameters.get(0));
							buffer.append(", ");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append("), 31,");
							formatExpr((SqlExpr) expr.parameters.get(2));
							buffer.append(")))+1)))");
							return;
						}
					}
				} else {
					// Neither a supported date format nor a NUMBER style matched, so the call is
					// rejected.
					throw new FormaterException("ERROR");
				}
			}
		}
	}

	@Override
	protected void format_TO_DATE_Invoke(SqlMethodInvokeExpr expr) throws FormaterException {
		// TO_DATE takes exactly one argument; any other count raises FormaterException.
		if (expr.parameters.size() != 1)
			throw new FormaterException("ERROR");
		String format;
		boolean needFormat = true;
		// Every non-NULL form except a literal containing a dot is closed with this fixed format,
		// so input is read as year-month-day with a 24-hour time.
		format = "'YYYY-MM-DD HH24:MI:SS'";
		if (!(expr.parameters.get(0) instanceof SqlNullExpr)) {
			if (expr.parameters.get(0) instanceof SqlCharExpr) {
				SqlCharExpr dateTimeSqlExpr = (SqlCharExpr) expr.parameters.get(0);
				// A literal with a dot after its first character is written as TIMESTAMP('text')
				// with no format string; needFormat is cleared so only the closing parenthesis
				// follows.
				if (dateTimeSqlExpr.text.indexOf(".") > 0) {
					buffer.append("TIMESTAMP");
					buffer.append("(");
					formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
					needFormat = false;
				} else if (dateTimeSqlExpr.text.indexOf(":") < 0) {
					buffer.append("TO_DATE");
					buffer.append("(");
					if (dateTimeSqlExpr.text.endsWith(" ")) {
						formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + "00:00:00"));
					} else {
						formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + " 00:00:00"));
					}
				} else {
					buffer.append("TO_DATE");
					buffer.append("(");
					formatExpr(dateTimeSqlExpr);
				}
			} else {
				// Non-literal arguments, such as columns, are passed to TO_DATE with the same
				// fixed format.
				buffer.append("TO_DATE");
				buffer.append("(");
				formatExpr((SqlExpr) expr.parameters.get(0));
			}

			if (needFormat) {
				buffer.append(", ").append(format).append(")");
			} else {
				buffer.append(")");
			}
		} else {
			// A NULL argument is cast to TIMESTAMP so the result keeps a date-time type.
			buffer.append("CAST(");
			this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
			buffer.append(" AS TIMESTAMP)");
		}
	}

	private String deepTrim(String text) {
		if (text == null) {
			return null;
		}
		String str = text.trim().replaceAll("  ", " ");
		while (!str.equals(text)) {
			text = str;
			str = text.replaceAll("  ", " ");
		}
		return str;
	}

	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		// flag2 records whether a DISTINCT query is wrapped; it is set here and read again before
		// ORDER BY to close the wrapper.
		boolean flag2 = false;
		// SELECT ... INTO new_table is written as CREATE TABLE new_table AS ( query ) WITH DATA;
		// the closing part is appended at the end of this method.
		if (select.into != null) {
			buffer.append("CREATE TABLE ");
			buffer.append(select.into.new_table);
			buffer.append(" AS (");
		}
		if (select.hierarchicalQueryClause != null) {
			// Hierarchical queries are written entirely by formatHierarchicalSelect, and nothing
			// below runs for them.
			formatHierarchicalSelect(select);
			return;
		}
		buffer.append("SELECT ");
		if (select.distinct == 1) {// DISTINCT
			// When checkHaveChineseOrderBy reports true, the DISTINCT query is wrapped as SELECT
			// KSQL_V2.* FROM ( SELECT DISTINCT ... ) KSQL_V2, and the ORDER BY written after the
			// wrapper closes applies to the outer query. A distinct value other than 0 or 1 raises
			// FormaterException.
			flag2 = checkHaveChineseOrderBy(select.orderBy);
			if (flag2) {
				buffer.append("KSQL_V2.* FROM ( SELECT DISTINCT ");
			} else {
				buffer.append("DISTINCT ");
			}
		} else if (select.distinct != 0) {
			throw new FormaterException("distinct option not support.");
		} else {
			DisCardUtil.discard();
		}
		Iterator iterator = select.selectList.iterator();
		boolean flag = false;
		boolean sysTableFlag = false;
		// flag turns true after the first item, so ", " precedes every item except the first.
		for (; iterator.hasNext(); flag = true) {
			if (flag) {
				buffer.append(", ");
			}
			SqlSelectItem item = (SqlSelectItem) iterator.next();
			// Identifier items naming a Token pseudo-column get the token's value as alias when
			// they have none. The item node itself is changed, so the alias stays on the tree and
			// the alias branch below is taken for it.
			if (item.expr instanceof SqlIdentifierExpr) {
				if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_NAME.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_TABNAME.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_NULLABLE.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_DEFAULT.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_LENGTH.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_COL_TYPE.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
					if (item.alias == null) {
						item.alias = Token.INDNAME.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_CONS_NAME.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_CONS_TABNAME.value;
					}
				} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
					if (item.alias == null) {
						item.alias = Token.KSQL_CONS_TYPE.value;
					}
				}

			} else if (item.expr instanceof SqlAggregateExpr) {
				// Identifiers inside aggregate arguments are renamed in place to catalog columns,
				// so an aggregate over the table-name token is written over NAME, and the
				// creation-time token becomes CTIME.
				List TparamList = ((SqlAggregateExpr) item.expr).paramList;
				Iterator paramListItor = TparamList.iterator();
				while (paramListItor.hasNext()) {
					SqlExpr param = (SqlExpr) paramListItor.next();
					if (param instanceof SqlIdentifierExpr) {
						if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
							((SqlIdentifierExpr) param).value = "NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "NAME";
						} else if (((SqlIdentifierExpr) param).value
								.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
							((SqlIdentifierExpr) param).value = "CTIME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
							((SqlIdentifierExpr) param).value = "NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
							((SqlIdentifierExpr) param).value = "NAME";
						} else if (((SqlIdentifierExpr) param).value
								.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TBNAME";
						} else if (((SqlIdentifierExpr) param).value
								.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
							((SqlIdentifierExpr) param).value = "CONSTRAINTYP";
						}
					}
				}
			}

			// A bare NULL item is written as a CASE that always yields NULL, while the ELSE string
			// gives the column a character type; an alias, if present, follows in upper case.
			if (item.expr instanceof SqlNullExpr) {
				buffer.append("CASE 1 WHEN 1 THEN NULL ELSE '12345678901234' END");
				if (item.alias != null && item.alias.length() != 0) {
					buffer.append(" ");
					buffer.append(item.alias.toUpperCase());
				}
			} else if (item.alias == null || item.alias.length() == 0) {
				// Without an alias, pseudo-column tokens are written as their catalog column
				// names, and other expressions are formatted with appendBrace false, so a
				// top-level binary expression gets no enclosing brace.
				if (item.expr instanceof SqlIdentifierExpr) {
					if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
						SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
						columnNameExpr.value = "NAME";
						this.formatExpr(columnNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "NAME";
						this.formatExpr(tableNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value
							.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "CTIME";
						this.formatExpr(tableNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "NAME";
						this.formatExpr(tableNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "CONSTRAINT_NAME";
						this.formatExpr(tableNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value
							.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "TBNAME";
						this.formatExpr(tableNameExpr, false);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "CONSTRAINTYP";
						this.formatExpr(tableNameExpr, false);
					} else {
						this.formatExpr(item.expr, false);
					}
				} else {
					this.formatExpr(item.expr, false);
				}
			} else {
				// With an alias, the mapped column or expression is written with the default
				// formatExpr, then a space and the alias in upper case; the column-name token that
				// received its automatic alias above becomes NAME followed by the token value.
				if (item.expr instanceof SqlIdentifierExpr) {
					if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
						SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
						columnNameExpr.value = "NAME";
						this.formatExpr(columnNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "NAME";
						this.formatExpr(tableNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value
							.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "CTIME";
						this.formatExpr(tableNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "NAME";
						this.formatExpr(tableNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "NAME";
						this.formatExpr(tableNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value
							.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "TBNAME";
						this.formatExpr(tableNameExpr);
					} else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "CONSTRAINTYP";
						this.formatExpr(tableNameExpr);
					} else {
						this.formatExpr(item.expr);
					}
				} else {
					this.formatExpr(item.expr);
				}
				buffer.append(" ");
				buffer.append(item.alias.toUpperCase());
			}
		}

		// With no table source the query reads from SYSIBM.SYSDUMMY1, a one-row dummy table, so
		// constant selects still have a FROM clause; the table source's subqueries are collected
		// on the select.
		if (select.tableSource != null) {
			buffer.append(" FROM ");
			formatTableSource(select.tableSource);
			select.subQueries.addAll(select.tableSource.subQueries);
		} else {
			buffer.append(" FROM SYSIBM.SYSDUMMY1");
		}

		// getSysTable reports whether a catalog pseudo-table appears in the FROM tree; if so and
		// options give a schema, TABLE_SCHEMA = 'schema' is placed at the start of WHERE and ANDed
		// with any user condition.
		SqlTableSourceBase stable = getSysTable(select.tableSource);
		if (select.condition != null) {
			buffer.append(" WHERE ");
			if (sysTableFlag) {
				buffer.append("(TYPE ='T' OR TYPE ='V') AND ");
			}
			if (stable != null && options != null && options.getTableSchema() != null) {
				buffer.append(" TABLE_SCHEMA = '").append(options.getTableSchema()).append("' AND ");
			}
			this.formatExpr(select.condition);
			// Subqueries met while formatting the condition are collected on the select next to
			// those from the table source.
			select.subQueries.addAll(select.condition.subQueries());
			
		} else if (sysTableFlag) {
			buffer.append(" WHERE (TYPE='T' OR TYPE='V')");
			if (stable != null && options.getTableSchema() != null) {
				buffer.append(" AND TABLE_SCHEMA = '").append(options.getTableSchema()).append("'");
			}
		} else if (stable != null && options.getTableSchema() != null) {
			buffer.append(" WHERE TABLE_SCHEMA = '").append(options.getTableSchema()).append("'");
		}
		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY ");
			// hasWithRollUp wraps the whole grouping list, so columns a and b become GROUP BY
			// ROLLUP(a, b).
			if (select.hasWithRollUp)
				buffer.append("ROLLUP(");
			flag = false;
			iterator = select.groupBy.iterator();
			for (; iterator.hasNext(); flag = true) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr expr = (SqlExpr) iterator.next();
				this.formatExpr(expr);
			}

			if (select.hasWithRollUp)
				buffer.append(")");
		}
		if (select.having != null) {
			buffer.append(" HAVING ");
			this.formatExpr(select.having);
		}
		// Closes the DISTINCT wrapper before ORDER BY, so sorting happens on the outer query.
		if (flag2 && select.distinct == 1) // DISTINCT
		{
			buffer.append(") KSQL_V2");
		}
		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY ");
			flag = false;
			Iterator iterator1 = select.orderBy.iterator();
			while (iterator1.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator1.next();
				// Items with chineseOrderByMode 2 are sorted by ICU.SORTKEY(expr,'LZH_KPINYIN')
				// instead of the raw value; mode 0 writes ASC and any other mode DESC.
				if (orderByIterm.chineseOrderByMode == 2) {
					buffer.append("ICU.SORTKEY(");
				}
				this.formatExpr(orderByIterm.expr);
				if (orderByIterm.chineseOrderByMode == 2) {
					buffer.append(",'LZH_KPINYIN')");
				}
				if (orderByIterm.mode == 0) {
					buffer.append(" ASC");
				} else {
					buffer.append(" DESC");
				}
				flag = true;
			}
		}
		// A row limit becomes FETCH FIRST n ROWS ONLY, using the singular ROW when n is 1.
		if (select.limit != null) {
			if (select.limit.rowCount == 1) {
				buffer.append(" FETCH FIRST 1 ROW ONLY");
			} else {
				buffer.append(" FETCH FIRST ");
				buffer.append(select.limit.rowCount);
				buffer.append(" ROWS ONLY");
			}
		}
		// FOR UPDATE is appended when the option key is present, and FAST becomes OPTIMIZE FOR n
		// ROWS, where a null value means 1 ROW; FAST values are cast to Integer.
		Map optionMap = select.getOptionMapDirect();
		if (optionMap != null) {
			if (optionMap.containsKey("FOR UPDATE")) {
				buffer.append(" FOR UPDATE");
			}
			if (optionMap.containsKey("FAST")) {
				Integer val = (Integer) optionMap.get("FAST");
				if (val == null) {
					buffer.append(" OPTIMIZE FOR 1 ROW");
				} else {
					buffer.append(" OPTIMIZE FOR ");
					if (val == 1) {
						buffer.append("1 ROW");
					} else {
						buffer.append(val);
						buffer.append(" ROWS");
					}

				}
			}
		}
		// Closes the CREATE TABLE AS ( opened at the start, and WITH DATA asks for the selected
		// rows to be copied into the new table.
		if (select.into != null) {
			buffer.append(")");
			buffer.append(" WITH DATA");
			buffer.append(";");
		}
	}

	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		// Maps each Token pseudo-column or pseudo-table name, compared case-insensitively, to the
		// catalog column it stands for; other identifiers are kept as they are.
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
			ident = "NAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
			ident = "TBNAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "NULLS";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
			// DEFAULT is double-quoted so it is read as a column name and not as the DEFAULT
			// keyword.
			ident = "\"DEFAULT\"";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
			ident = "TYPENAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
			ident = "LENGTH";
		} else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
			ident = "NAME";
		} else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
			ident = "NAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
			ident = "CTIME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
			ident = "CONSTRAINT_NAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
			ident = "TBNAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			ident = "CONSTRAINTYP";
		}

		// Quoted identifiers are upper-cased whole, so "abc" is written "ABC"; unquoted ones are
		// written exactly as given.
		if (ident == null || ident.length() == 0 || ident.charAt(0) != '"') {
			buffer.append(ident);
		} else {
			buffer.append(ident.toUpperCase());
		}
	}

	/**
	 * Finds the first plain table whose upper-cased name equals the USERTABLES, USERCOLUMNS,
	 * SYSINDEXES or SYSCONSTRAINTS token value. Joins are searched recursively, left side before
	 * right; any other source kind, or null, yields null.
	 */
	private SqlTableSourceBase getSysTable(SqlTableSourceBase tableSource) {
		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			String name = simpleTableSource.name.toUpperCase(Locale.ENGLISH);
			if (name.equals(Token.USERTABLES.value) || name.equals(Token.USERCOLUMNS.value)
					|| name.equals(Token.SYSINDEXES.value) || name.equals(Token.SYSCONSTRAINTS.value)) {
				return simpleTableSource;
			} else {
				return null;
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			SqlTableSourceBase table = getSysTable(joinedTable.left);
			if (table != null) {
				return table;
			} else {
				return getSysTable(joinedTable.right);
			}
		} else {
			return null;
		}
	}

	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		// Exactly one prefix is written: UNIQUE wins when both flags are set, a cluster index gets
		// a plain CREATE INDEX, and the test below covers the case with neither flag.
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		} else if (stmt.isCluster) {
			buffer.append("CREATE INDEX ");
		}
		if (!stmt.isCluster && !stmt.isUnique) {
			buffer.append("CREATE INDEX ");
		}
		buffer.append(stmt.indexName);
		buffer.append(" ON ");
		buffer.append(stmt.tableName);
		buffer.append(" (");
		boolean flag = false;
		for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}
			SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
			// Index items use the same ICU.SORTKEY wrapping for chineseOrderByMode 2 as ORDER BY
			// items in formatSelect.
			if (orderByIterm.chineseOrderByMode == 2) {
				buffer.append("ICU.SORTKEY(");
			}
			this.formatExpr(orderByIterm.expr);
			if (orderByIterm.chineseOrderByMode == 2) {
				buffer.append(",'LZH_KPINYIN')");
			}
			// Ascending order, mode 0, is left implicit; only DESC is written.
			if (orderByIterm.mode == 0)
				DisCardUtil.discard();
			else
				buffer.append(" DESC");
			flag = true;
		}

		buffer.append(")");
		if (stmt.isCluster)
			DisCardUtil.discard();
	}

	@Override
	protected void formatIdentityExpr(SqlExpr expr) {
		// 这个方法没有内容
	}

	@Override
	public void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
		// A null expression raises IllegalArgumentException, not FormaterException, so callers
		// catching only the latter will not handle it.
		if (expr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		// Dispatch is by runtime class in a fixed order, and appendBrace reaches only binary
		// operators. Expressions with type code 28 go to formatIdentityExpr, and any other
		// unmatched kind raises FormaterException with its type name and text.
		if (expr instanceof SqlAllColumnExpr) {
			buffer.append("*");
		} else if (expr instanceof SqlIdentifierExpr) {
			formatIdentifierExpr(expr);
		} else if (expr instanceof SqlIntExpr) {
			buffer.append(((SqlIntExpr) expr).text);
		} else if (expr instanceof SqlLongExpr) {
			buffer.append(((SqlLongExpr) expr).text);
		} else if (expr instanceof SqlDoubleExpr) {
			buffer.append(((SqlDoubleExpr) expr).text);
		} else if (expr instanceof SqlBinaryOpExpr) {
			formatBinaryOpExpr((SqlBinaryOpExpr) expr, appendBrace);
		} else if (expr instanceof SqlMethodInvokeExpr) {
			formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
		} else if (expr instanceof SqlAggregateExpr) {
			formatAggregateExprExpr((SqlAggregateExpr) expr);
		} else if (expr instanceof SqlCharExpr) {
			formatChar((SqlCharExpr) expr);
		} else if (expr instanceof SqlNCharExpr) {
			formatNChar((SqlNCharExpr) expr);
		} else if (expr instanceof SqlVarRefExpr) {
			formatVarRef((SqlVarRefExpr) expr);
		} else if (expr instanceof SqlCaseExpr) {
			formatCaseExpr((SqlCaseExpr) expr);
		} else if (expr instanceof SqlInListExpr) {
			formatInListExpr((SqlInListExpr) expr);
		} else if (expr instanceof SqlExistsExpr) {
			formatExiststExpr((SqlExistsExpr) expr);
		} else if (expr instanceof SqlInSubQueryExpr) {
			formatInSubQueryExpr((SqlInSubQueryExpr) expr);
			expr.subQueries().addAll(((SqlInSubQueryExpr) expr).subQueries());
		} else if (expr instanceof SqlAllExpr) {
			formatAllExpr((SqlAllExpr) expr);
		} else if (expr instanceof SqlBetweenExpr) {
			formatBetweenExpr((SqlBetweenExpr) expr);
		} else if (expr instanceof SqlAnyExpr) {
			formatAnyExpr((SqlAnyExpr) expr);
		} else if (expr instanceof SqlSomeExpr) {
			formatSomeExpr((SqlSomeExpr) expr);
		} else if (expr instanceof SqlNullExpr) {
			formatNullExpr((SqlNullExpr) expr);
		} else if (expr instanceof SqlDateTimeExpr) {
			formatDateTimeExpr((SqlDateTimeExpr) expr);
		} else if (expr instanceof QueryExpr) {
			formatQueryExpr((QueryExpr) expr);
		} else if (expr instanceof SqlPriorIdentifierExpr) {
			formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
		} else if (expr instanceof SqlNotExpr) {
			formatNotExpr((SqlNotExpr) expr);
		} else if (expr.type == 28) {
			formatIdentityExpr(expr);
		} else {
			throw new FormaterException("not support Expr.  Type:" + expr.typename() + " , Value:" + expr.toString());
		}
	}

	@Override
	protected void formatInSubQueryExpr(SqlInSubQueryExpr expr) throws FormaterException {
		// Writes x IN (subquery) or x NOT IN (subquery) and copies the subquery's collected
		// subQueries onto this expression, so they travel upward with it.
		formatExpr(expr.expr);
		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}
		formatSelectBase(expr.subQuery);
		expr.subQueries.addAll(expr.subQuery.subQueries);
		buffer.append(")");
	}

	@Override
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		buffer.append("INSERT INTO ");
		SqlInsert insert = stmt.insert;
		// The target table name passes through formatTableName before it is written.
		String tableName = formatTableName(insert.tableName);
		buffer.append(tableName);

		if (!insert.columnList.isEmpty()) {
			buffer.append(" (");
			Iterator iterator = insert.columnList.iterator();
			boolean flag = false;
			boolean hasRowNum = false;
			while (iterator.hasNext()) {
				Object colItem = iterator.next();
				if (colItem instanceof SqlIdentifierExpr) {
					SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					// A column named KSQL_SEQ, in any case, is left out. At the end of each pass
					// flag keeps its old value after a skipped column, so no stray comma appears:
					// [A, KSQL_SEQ, B] gives (A, B) and [KSQL_SEQ, A] gives (A).
					if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
						hasRowNum = true;
					}
					if (!hasRowNum) {
						if (flag) {
							buffer.append(", ");
						}
						buffer.append(identExpr.value);
					}
				} else if (colItem instanceof String) {
					if (flag) {
						buffer.append(", ");
					}
					buffer.append((String) colItem);
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				flag = !hasRowNum || flag ? true : false;
				hasRowNum = false;
			}
			buffer.append(")");
		}

		// Without a VALUES list the insert takes its rows from the attached subquery, written
		// through formatSelectBase with false as its second argument.
		if (insert.valueList.size() != 0) {
			buffer.append(" VALUES (");
			Iterator iterator = insert.valueList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr valueExpr = (SqlExpr) iterator.next();
				formatExpr(valueExpr);
				flag = true;
			}
			buffer.append(")");
		} else {
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery, false);
		}
	}

	@Override
	protected String constraintTable() {
		return "SYSCSTDEP";
	}

	@Override
	protected String sysSchema(String condition) {
		// Only the exact trimmed name SYSDUMMY1 selects SYSIBM; null, blank and every other name
		// give QSYS2. The match is case-sensitive, so sysdummy1 gives QSYS2.
		if (condition == null || condition.trim().length() <= 0) {
			return "QSYS2";
		} else {
			if ("SYSDUMMY1".equals(condition.trim())) {
				return "SYSIBM";
			} else {
				return "QSYS2";
			}
		}
	}

	@Override
	protected boolean needTemporarySchema() {
		return false;
	}

	@Override
	protected boolean procedureBodyIsSQL() {
		return true;
	}

	@Override
	protected boolean isAlterTableWithProcedure() {
		return true;
	}
}

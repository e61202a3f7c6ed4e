/*
 * Renders parsed KSQL statement trees as Transact-SQL dialect text, appending every fragment to
 * the inherited buffer while walking the tree. The overrides plug into the parent formatter's
 * dispatch: statement methods call formatExpr, formatTableSource and formatSelectBase, which route
 * back into the expression, table-source and select overrides here. Shared per-instance state
 * includes the buffer itself (swapped out temporarily for CHARINDEX and IF), the isIndentity flag
 * that formatIdentifierExpr sets for the next formatChar, the "like_predicate" context entry that
 * LIKE sets for formatChar, and a counter for generated derived-table aliases. Formatting also
 * rewrites the input tree in places, such as hoisting subquery ORDER BY items, clearing select
 * aliases and replacing a zero SUBSTRING start.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Inherits the shared formatting from TSQLFormater and overrides the hooks whose output differs
 * for this target; any hook not overridden here falls back to the parent.
 */
public class SybaseTransactSQLFormater extends TSQLFormater {

	public SybaseTransactSQLFormater(StringBuilder out) {
		super(out);
		
		// Sets the inherited limit fields to this target's values: 128 characters for index,
		// table, constraint and column names, 1023 columns per table and a row size of 8000;
		// nothing in this class reads them.
		max_length_of_index_name = 128;
		max_length_of_table_name = 128;
		max_length_of_constraint_name = 128;
		max_length_of_column_name = 128;
		max_length_of_column_count = 1023;
		max_length_of_row_size = 8000;
	}

	/**
	 * Delegates with a null output builder, so no buffer is supplied at construction.
	 */
	public SybaseTransactSQLFormater() {
		this(null);
	}

	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		// Emits a fixed catalog query listing sysobjects rows of type 'U' sorted by name; nothing
		// from stmt is read.
		String sql = "select name from sysobjects where type = N'U' order by name";
		buffer.append(sql);
	}

	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		String tableName = stmt.tableName;
		String sql;
		// A null or empty table name lists the columns of every table; otherwise the same query is
		// filtered on object_name(a.id) with the name lowercased by formatTableName, so "T_Order"
		// gives "where object_name(a.id) = 't_order'". NULLABLE is bit 8 of syscolumns.status
		// converted to bit, and rows sort by table then column name.
		if (tableName == null || tableName.length() == 0) {
			sql = "select a.name COLUMN_NAME, b.name DATA_TYPE"
					+ ", a.length DEFAULT_LENGTH"
					+ ", a.prec DATA_PRECISION"
					+ ", a.scale DATA_SCALE"
					+ ", convert(bit,(a.status & 8)) NULLABLE"
					+ ", object_name(a.id) as TABLE_NAME"
					+ " from syscolumns a inner join systypes b on a.type = b.type order by TABLE_NAME, COLUMN_NAME";
		} else {
			sql = "select a.name COLUMN_NAME, b.name DATA_TYPE"
					+ ", a.length DEFAULT_LENGTH"
					+ ", a.prec DATA_PRECISION"
					+ ", a.scale DATA_SCALE"
					+ ", convert(bit,(a.status & 8)) NULLABLE"
					+ ", object_name(a.id) as TABLE_NAME"
					+ " from syscolumns a inner join systypes b on a.type = b.type"
					+ " where object_name(a.id) = '" + formatTableName(stmt.tableName) + "'"
					+ " order by TABLE_NAME, COLUMN_NAME";
		}

		buffer.append(sql);
	}

	/**
	 * Writes one column definition in the fixed order name, type, DEFAULT, nullability, IDENTITY,
	 * CONSTRAINT, PRIMARY KEY, UNIQUE, CHECK; both CREATE TABLE and ALTER TABLE reuse it. For name
	 * "FQty", dataType "decimal", precision 19, scale 6 and allowNull FALSE it writes "fqty
	 * DECIMAL (19, 6) NOT NULL".
	 */
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		buffer.append(formatColumnName(column.name)).append(" ");

		// Type names match case-insensitively and are written uppercase; DECIMAL takes precision
		// and scale, the character and binary types take length, BLOB becomes IMAGE, CLOB and
		// NCLOB both become TEXT, and any other name is copied verbatim with no size.
		if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("DECIMAL").append(" (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
			buffer.append("VARCHAR").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
			buffer.append("NVARCHAR").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			buffer.append("NCHAR").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("IMAGE");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("BINARY").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("VARBINARY").append(" (");
			buffer.append(column.length);
			buffer.append(")");
		} else {
			buffer.append(column.dataType);
		}

		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		// Identity columns get no null clause at all. Otherwise a primary key is always NOT NULL,
		// allowNull equal to Boolean.FALSE gives NOT NULL, and a null or true allowNull writes an
		// explicit NULL.
		if (!column.autoIncrement) {
			if (column.isPrimaryKey) {
				buffer.append(" NOT NULL");
			} else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
				buffer.append(" NOT NULL");
			} else {
				buffer.append(" NULL");
			}
		}

		if (column.autoIncrement) {
			buffer.append(" IDENTITY");
		}

		// A non-empty constraint name goes through the inherited validConstraintName before it is
		// written, then is lowercased by formatConstraintName.
		if (column.containtName != null && column.containtName.length() != 0) {
			validConstraintName(column.containtName);

			buffer.append(" CONSTRAINT ");
			buffer.append(formatConstraintName(column.containtName));
		}

		if (column.isPrimaryKey) {
			buffer.append(" PRIMARY KEY");

			// Each clause spells out only the non-default index choice: a primary key gains
			// NONCLUSTERED when clustered is false, while UNIQUE gains CLUSTERED only when
			// clustered is true.
			if (!column.clustered) {
				buffer.append(" NONCLUSTERED");
			}
		}

		if (column.isUnique) {
			buffer.append(" UNIQUE");

			if (column.clustered) {
				buffer.append(" CLUSTERED");
			}
		}

		if (column.checkExpr != null) {
			buffer.append(" CHECK (");
			this.formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	/**
	 * Counter behind the generated derived-table aliases KSQL_DRIVED_0, KSQL_DRIVED_1 and so on.
	 * It belongs to the formatter instance and is never reset, so numbering continues across every
	 * statement formatted by the same instance.
	 */
	private int drivedTableAliasCount = 0;

	/**
	 * Moves ORDER BY items out of derived tables under select's FROM and onto select itself,
	 * because each subquery is then written without them. Ordered columns a subquery does not
	 * already return are added to its select list so the outer ORDER BY can name them. After each
	 * hoist the walk descends into the subquery's own FROM; it stops at a plain table, a joined
	 * source, a subquery without ORDER BY, or a union subquery.
	 */
	private void doWidthOrderBy(SqlSelect select) throws FormaterException {
		SqlTableSourceBase tableSource = select.tableSource;
		while (tableSource != null) {
			if (tableSource instanceof SqlSubQueryTableSource) {
				SqlSubQueryTableSource ts = (SqlSubQueryTableSource) tableSource;
				if (ts.alias == null) {
					// Names the derived table before anything is written so the hoisted items have
					// an alias to qualify with; formatTableSource later writes it through
					// formatAlias as, for example, "ksql_drived_0".
					ts.alias = "KSQL_DRIVED_" + (drivedTableAliasCount++);
				}

				SqlSelectBase subQuery = ts.subQuery;
				if (subQuery.orderBy != null) {
					if (subQuery instanceof SqlSelect) {
						SqlSelect subSelect = (SqlSelect) subQuery;
						// Maps each aliased select expression's toString() to its alias, so an
						// ORDER BY item naming the expression can be rewritten to the alias the
						// outer query sees; unaliased items are not recorded.
						Map colMap = new HashMap();
						for (Iterator iter = subSelect.selectList.iterator(); iter.hasNext();) {
							SqlSelectItem item = (SqlSelectItem) iter.next();
							if (item.alias != null) {
								colMap.put(item.expr.toString(), item.alias);
							}
						}

						for (Iterator iter = subSelect.orderBy.iterator(); iter.hasNext();) {
							SqlOrderByItem item = (SqlOrderByItem) iter.next();
							// A plain identifier matching an aliased expression is renamed to that
							// alias in place; one matching neither a key nor an alias is appended
							// to the subquery's select list unaliased. So "select fid AS id from t
							// order by fid, fname" becomes "select fid id, fname from t", and the
							// outer query orders by id, fname.
							if (item.expr instanceof SqlIdentifierExpr) {
								SqlIdentifierExpr exp = (SqlIdentifierExpr) item.expr;
								String alias = (String) colMap.get(exp.toString());
								if (alias != null) {
									exp.value = alias;
								} else {
									if (!colMap.containsKey(exp.toString()) && !colMap.containsValue(exp.toString())) {
										subSelect.selectList.add(new SqlSelectItem(exp, null));
									}
								}
							} else if (item.expr instanceof SqlBinaryOpExpr) {
								SqlBinaryOpExpr bo = (SqlBinaryOpExpr) item.expr;
								// qualified name (owner.column)
								if (bo.operator == SqlBinaryOpExpr.Dot) {
									// The original owner.column is cloned first so the added
									// select item keeps the inner qualifier; the ORDER BY copy
									// then has its owner replaced by the outer source's alias when
									// one exists. For order by t.fname under alias KSQL_DRIVED_0,
									// the subquery gains "t.fname fname" and the outer query
									// orders by ksql_drived_0.fname.
									String alias = select.tableSource.alias;
									SqlBinaryOpExpr newBo = (SqlBinaryOpExpr) bo.clone();
									if (alias != null) {
										bo.left = new SqlIdentifierExpr(alias);
									}

									SqlExpr right = bo.right;
									if (!colMap.containsKey(right.toString()) && !colMap.containsKey(right)) {
										subSelect.selectList.add(new SqlSelectItem(newBo, right.toString()));
									}
								}
							}

							// Every item, rewritten or not, is appended to the outer ORDER BY in
							// its original order, after any items the outer select already had.
							select.orderBy.add(item);
						}

						// The subquery keeps no ORDER BY of its own; the ordering now lives only
						// on the outer select.
						subSelect.orderBy.clear();

						// Continues with the subquery's FROM while select stays the outer query,
						// so ORDER BY items from deeper levels also end up on the outermost
						// select.
						tableSource = ((SqlSelect) subQuery).tableSource;
						continue;
					} else if (subQuery instanceof SqlUnionSelect) {
						tableSource = null;
					} else {
						continue;
					}
				} else {
					tableSource = null;
					continue;
				}
			} else {
				tableSource = null;
			}
		}
	}

	/**
	 * Hoists derived-table ORDER BY items before writing anything, because that step can add outer
	 * ORDER BY items and subquery select columns that the rest of this method then writes; clauses
	 * follow in SQL order.
	 */
	protected void formatSelect(SqlSelect select) throws FormaterException {
		doWidthOrderBy(select);

		buffer.append("SELECT ");

		// distinct 1 gives DISTINCT, 0 gives nothing and any other value throws; a limit follows
		// as TOP, so distinct 1 with rowCount 10 starts "SELECT DISTINCT TOP 10 ".
		if (select.distinct == 1) {
			buffer.append("DISTINCT ");
		} else if (select.distinct != 0) {
			throw new FormaterException("distinct option not support.");
		} else {
			DisCardUtil.discard();
		}

		if (select.limit != null) {
			buffer.append("TOP ").append(select.limit.rowCount).append(" ");
		}

		// aliasSet holds the lowercased aliases already written in this select list; a repeat is
		// replaced by a quoted generated name "KSQL_FX" plus a counter from 0. For "a AS x, b AS
		// X, c AS x" the aliases written are x, "KSQL_FX0" and "KSQL_FX1"; an alias equal to count
		// in any case is written quoted as "count".
		Set aliasSet = new HashSet();
		final String ALIAS_PRIFIX = "KSQL_FX";
		int ALIAS_PRIFIX_INDEX = 0;

		Iterator iterator = select.selectList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", ");
			}

			SqlSelectItem item = (SqlSelectItem) iterator.next();
			if (item.alias != null && item.alias.length() != 0) {
				formatExpr(item.expr);
				buffer.append(" ");

				String uppperAlias = formatAlias(item.alias);
				if (aliasSet.contains(uppperAlias)) {
					buffer.append('"').append(ALIAS_PRIFIX).append(ALIAS_PRIFIX_INDEX).append('"');
					ALIAS_PRIFIX_INDEX++;
				} else {
					aliasSet.add(uppperAlias);

					if (uppperAlias.equalsIgnoreCase("count")) {
						buffer.append("\"count\"");
					} else {
						buffer.append(uppperAlias);
					}
				}
			} else {
				formatExpr(item.expr, false);
			}

			flag = true;
		}

		// SELECT ... INTO puts the lowercased target table between the select list and FROM.
		if (select.into != null) {
			buffer.append(" INTO ").append(formatTableName(select.into.new_table));
		}

		if (select.tableSource != null) {
			buffer.append(" FROM ");
			formatTableSource(select.tableSource);
		}

		if (select.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(select.condition);
		}

		// A hierarchical query clause throws FormaterException; the check runs after FROM and
		// WHERE are already in the buffer.
		if (select.hierarchicalQueryClause != null) {
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}

		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY ");
			flag = false;
			iterator = select.groupBy.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlExpr expr = (SqlExpr) iterator.next();
				formatExpr(expr);
				flag = true;
			}
		}

		if (select.having != null) {
			buffer.append(" HAVING ");
			formatExpr(select.having);
		}

		// mode 0 writes ASC and any other value DESC; the list includes items hoisted from derived
		// tables by doWidthOrderBy.
		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY ");
			flag = false;
			iterator = select.orderBy.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
				formatExpr(orderByIterm.expr);
				if (orderByIterm.mode == 0) {
					buffer.append(" ASC");
				} else {
					buffer.append(" DESC");
				}
				flag = true;
			}
		}
	}

	/**
	 * Translates KSQL function calls by matching the uppercased name against a fixed list; each
	 * branch checks the argument count and throws FormaterException on a mismatch, and names not
	 * in the list go to the inherited formeatUnkownMethodInvokeExpr. An owner, when present, is
	 * written first followed by a dot, before any branch runs.
	 */
	protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
		if (expr.owner != null) {
			formatExpr(expr.owner);
			buffer.append('.');
		}

		// Locale.ENGLISH keeps the match independent of the default locale; under a Turkish
		// default, for example, "sin" would uppercase to "SİN" and miss the SIN branch.
		String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
		// Apart from MOD, the numeric functions ABS through TAN keep their names; ATN2, POWER and
		// ROUND require two arguments and the rest exactly one.
		if (methodNameI.compareTo("ABS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ABS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ACOS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ACOS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}

		} else if (methodNameI.compareTo("ASIN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ASIN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ATAN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ATAN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ATN2") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("ATN2(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CEILING") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("CEILING(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("COS") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("COS(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("EXP") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("EXP(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("FLOOR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("FLOOR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MOD") == 0) {
			if (expr.parameters.size() == 2) {
				// MOD becomes the infix % operator in parentheses, so MOD(a, 3) gives "(a % 3)".
				buffer.append("(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" % ");
				// 需要考虑第二个表达式非变量的情况
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LOG") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LOG(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("POWER") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("POWER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ROUND") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("ROUND(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SIGN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SIGN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SIN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SIN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SQRT") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SQRT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TAN") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("TAN(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}

		else if (methodNameI.compareTo("CONVERT") == 0) {
			// The first argument must be an identifier naming the target type, checked against a
			// fixed list: common scalar types pass through uppercased, NUMBER becomes NUMERIC,
			// BLOB becomes IMAGE, CLOB and NCLOB keep their names, and anything else throws "not
			// support type". CONVERT(varchar, x) gives "CONVERT(VARCHAR, x)".
			if (expr.parameters.size() == 2) {
				if (!(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ERROR");
				}
				String typeName = ((SqlIdentifierExpr) expr.parameters.get(0)).value;
				if (typeName == null || typeName.length() == 0) {
					throw new FormaterException("ERROR");
				}

				if (typeName.compareToIgnoreCase("BINARY") == 0 || typeName.compareToIgnoreCase("VARBINARY") == 0
						|| typeName.compareToIgnoreCase("CHAR") == 0 || typeName.compareToIgnoreCase("VARCHAR") == 0
						|| typeName.compareToIgnoreCase("NCHAR") == 0 || typeName.compareToIgnoreCase("NVARCHAR") == 0
						|| typeName.compareToIgnoreCase("DATETIME") == 0 || typeName.compareToIgnoreCase("DECIMAL") == 0
						|| typeName.compareToIgnoreCase("INT") == 0 || typeName.compareToIgnoreCase("SMALLINT") == 0) {
					buffer.append("CONVERT(").append(typeName.toUpperCase()).append(", ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if (typeName.compareToIgnoreCase("NUMBER") == 0) {
					buffer.append("CONVERT(NUMERIC, ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if (typeName.compareToIgnoreCase("BLOB") == 0) {
					buffer.append("CONVERT(IMAGE, ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if (typeName.compareToIgnoreCase("CLOB") == 0) {
					buffer.append("CONVERT(CLOB, ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else if (typeName.compareToIgnoreCase("NCLOB") == 0) {
					buffer.append("CONVERT(NCLOB, ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
				} else {
					throw new FormaterException("not support type:" + typeName);
				}

			} else {
				throw new FormaterException("ERROR");
			}
		}

		else if (methodNameI.compareTo("CURDATE") == 0) {
			if (expr.parameters.size() == 0) {
				// CURDATE round-trips GETDATE() through VARCHAR(50) with a fixed style number and
				// back to DATETIME; CURTIME below stops at the VARCHAR(50) text, so it yields a
				// string rather than a DATETIME.
				buffer.append("CONVERT(DATETIME, CONVERT(VARCHAR(50) ,GETDATE( ), 101))");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CURTIME") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("CONVERT(VARCHAR(50) ,GETDATE( ), 108)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DATEDIFF") == 0) {
			// Two-argument DATEDIFF measures seconds and swaps the operands, so DATEDIFF(end,
			// start) becomes DATEDIFF(SS, start, end), end minus start; with three arguments unit
			// and order pass through unchanged.
			if (expr.parameters.size() == 2) {
				buffer.append("DATEDIFF(SS, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				buffer.append("DATEDIFF(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYNAME") == 0) {
			if (expr.parameters.size() == 1) {
				// DAYNAME uses DATENAME with DW, giving the weekday name as text; DAYOFWEEK below
				// uses DATEPART with the same part to get the number.
				buffer.append("DATENAME(DW, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}

		else if (methodNameI.compareTo("DATEADD") == 0 || methodNameI.compareTo("DATETIMEADD") == 0) {
			// Two-argument DATEADD and DATETIMEADD add seconds with the order kept, so DATEADD(30,
			// d) gives DATEADD(SS, 30, d); three arguments pass through, and any other count
			// reports the size in the message.
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(SS, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				buffer.append("DATEADD(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("DATENAME") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATENAME(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
			// The single-argument date functions from DAYOFMONTH to WEEK map to DATEPART, or
			// DATENAME for MONTHNAME, each with a fixed part code; YEAR keeps the YEAR function,
			// and GETDATE and NOW, in between, both become GETDATE().
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(DAY, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(DW, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(DY, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("GETDATE") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("GETDATE()");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("HOUR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(HH, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MINUTE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(MI, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(MM, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHNAME") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATENAME(MM, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NOW") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("GETDATE()");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("QUARTER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(QQ, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SECOND") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(SS, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("WEEK") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATEPART(WK, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("YEAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("YEAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_DATE") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_DATE converts with no style argument, so the string format is left to the
				// server's own date parsing.
				buffer.append("CONVERT(DATETIME, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
			// MONTHS_BETWEEN(a, b) swaps to DATEDIFF(MM, b, a), so a later first date gives a
			// positive count.
			if (expr.parameters.size() == 2) {
				buffer.append("DATEDIFF(MM, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
			// ADD_MONTHS through ADD_SECONDS all take the date first and the amount second and are
			// swapped into DATEADD's unit, amount, date order: ADD_MONTHS(d, 3) gives
			// "DATEADD(month, 3, d)".
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(month, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_YEARS") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(year, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_DAYS") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(day, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_HOURS") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(hour, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(minute, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("DATEADD(second, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}

		else if (methodNameI.compareTo("ASCII") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ASCII(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CHAR") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("CHAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CHARINDEX") == 0) {
			// Two-argument CHARINDEX passes through; the three-argument form is rewritten as the
			// comment below describes.
			if (expr.parameters.size() == 2) {
				buffer.append("CHARINDEX(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				// CHARINDEX(x, y, z) => CASE CHARINDEX(x, SUBSTRING(y, z, LEN(y))) WHEN 0 THEN 0
				// ELSE CHARINDEX(x, SUBSTRING(y, z, LEN(y))) + z - 1 END
				StringBuilder sb = buffer;
				// The buffer is swapped for a scratch builder so the inner CHARINDEX text is
				// captured once and pasted twice; it is restored before anything else is written,
				// and parameters 1 and 2 are each formatted more than once. CHARINDEX('b', 'abcb',
				// 3) searches "cb", finds 2 and returns 2 + 3 - 1 = 4, the position in the whole
				// string; a miss stays 0.
				buffer = new StringBuilder();
				buffer.append("CHARINDEX(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", SUBSTRING(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(", LEN(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")))");

				String exp = buffer.toString();

				buffer = sb;
				buffer.append(" CASE ").append(exp).append(" WHEN 0 THEN 0 ELSE ").append(exp).append(" + ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(" - 1 END");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("CONCAT") == 0) {
			// CONCAT of exactly two arguments becomes the + operator with no parentheses of its
			// own.
			if (expr.parameters.size() == 2) {
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" + ");
				formatExpr((SqlExpr) expr.parameters.get(1));
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LEFT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("LEFT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LEN") == 0) {
			// LEN and LENGTH both map to DATALENGTH, and LCASE below maps to LOWER just as LOWER
			// does.
			if (expr.parameters.size() == 1) {
				buffer.append("DATALENGTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LENGTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATALENGTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LOWER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LOWER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LOWER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("LTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("REPLACE") == 0) {
			// REPLACE keeps its three arguments in order but is renamed STR_REPLACE.
			if (expr.parameters.size() == 3) {
				buffer.append("STR_REPLACE(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("RIGHT") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("RIGHT(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("RTRIM") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("RTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SOUNDEX") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("SOUNDEX(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SUBSTRING") == 0) {
			// All three arguments are formatted with appendBrace false.
			if (expr.parameters.size() == 3) {
				buffer.append("SUBSTRING(");
				formatExpr((SqlExpr) expr.parameters.get(0), false);
				buffer.append(", ");

				// Only a literal start index is checked: 0 is replaced by 1 in the tree itself, so
				// the change persists if the expression is formatted again, and a negative literal
				// throws; computed starts pass unchecked. SUBSTRING(s, 0, 5) gives "SUBSTRING(s,
				// 1, 5)".
				if (expr.parameters.get(1) instanceof SqlIntExpr) {
					int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
					if (startIndex < 1) {
						if (startIndex == 0) {
							expr.parameters.set(1, new SqlIntExpr(1));
						} else if (startIndex < 0) {
							throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1.");
						}
					}
				}
				formatExpr((SqlExpr) expr.parameters.get(1), false);
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2), false);
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TRIM") == 0) {
			if (expr.parameters.size() == 1) {
				// TRIM nests RTRIM inside LTRIM to strip both ends; UCASE and UPPER below both
				// give UPPER.
				buffer.append("LTRIM(RTRIM(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append("))");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("UCASE") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UPPER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("UPPER") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("UPPER(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
			// One-argument TO_CHAR converts to VARCHAR, writing a literal null directly; the
			// two-argument forms recognise exactly two date formats by comparing the second
			// argument's toString() case-insensitively, and any other two-argument format throws.
			if (expr.parameters.size() == 1) {
				if (expr.parameters.get(0) instanceof SqlNullExpr) {
					buffer.append("CONVERT(VARCHAR, null)");
				} else {
					buffer.append("CONVERT(VARCHAR, ");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(")");
				}
			} else if (expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
				// The date-only format becomes a CHAR(10) conversion with style 23.
				buffer.append("CONVERT(CHAR(10), ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 23)");
			} else if (expr.parameters.size() == 2
					&& expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
				// The date-time format converts to CHAR(19) with style 23, then STR_REPLACE turns
				// any 'T' into a space.
				buffer.append("STR_REPLACE(CONVERT(CHAR(19), ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 23), 'T', ' ')");
			} else if (expr.parameters.size() == 3 && expr.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
				// With NUMBER as the second argument, a character-literal style is split on 'D'
				// and the '9' characters before and after are counted to build DECIMAL(total,
				// fraction). "99990D99" has 4 nines before D and 2 after, giving CONVERT(VARCHAR,
				// CAST(x AS DECIMAL(6, 2))); only '9' counts, so the '0' adds no digit. A style
				// splitting into three or more parts, such as "9D9D9", throws.
				if (expr.parameters.get(2) instanceof SqlCharExpr) {
					String style = expr.parameters.get(2).toString();
					if (style.split("D").length > 0 && style.split("D").length < 3) {
						char[] integerStyle = style.split("D")[0].toCharArray();
						char[] radixStyle = style.split("D").length > 1 ? style.split("D")[1].toCharArray() : new char[0];
						int countInteger = 0;
						for (int i = 0; i < integerStyle.length; i++) {
							if (integerStyle[i] == '9') {
								countInteger++;
							}
						}
						int countradix = 0;
						for (int i = 0; i < radixStyle.length; i++) {
							if (radixStyle[i] == '9') {
								countradix++;
							}
						}
						buffer.append("CONVERT(VARCHAR, ");
						buffer.append("CAST(");
						formatExpr((SqlExpr) expr.parameters.get(0));
						buffer.append(" AS DECIMAL(");
						buffer.append(countInteger + countradix);
						buffer.append(", ");
						buffer.append(countradix);
						buffer.append(")");
						buffer.append("))");
					} else {
						throw new FormaterException("TO_CHAR()'s NUMBER style not valid.");
					}
				} else if (expr.parameters.get(2) instanceof SqlIntExpr) {
					// An integer third argument is the decimal count for STR with width 38,
					// trimmed on both sides: TO_CHAR(x, NUMBER, 2) gives "LTRIM(RTRIM(STR(x, 38,
					// 2)))".
					buffer.append("LTRIM(RTRIM(STR(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(", 38, ");
					formatExpr((SqlExpr) expr.parameters.get(2));
					buffer.append(")))");
				}
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ISNULL") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("ISNULL(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NULLIF") == 0) {
			if (expr.parameters.size() == 2) {
				buffer.append("NULLIF(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_NUMBER") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_NUMBER always converts to FLOAT, whatever the argument.
				buffer.append("CONVERT(FLOAT, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_INT and TO_INTEGER floor the FLOAT value, so fractions round toward negative
				// infinity: 2.5 gives 2 and -2.5 gives -3.
				buffer.append("FLOOR(CONVERT(FLOAT, ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append("))");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NEWID") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("newid()");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0
				|| methodNameI.compareTo("DEC") == 0) {
			// A single null literal is written without a cast; any other single argument is cast
			// to NUMERIC with no precision or scale. With three arguments, precision and scale are
			// appended through StringBuilder.append(Object), that is their toString(), not through
			// formatExpr.
			if (expr.parameters.size() == 1) {
				if (expr.parameters.get(0) instanceof SqlNullExpr) {
					formatNullExpr((SqlNullExpr) expr.parameters.get(0));
				} else {
					buffer.append("CAST(");
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" AS NUMERIC)");
				}
			} else if (expr.parameters.size() == 3) {
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS NUMERIC(");
				buffer.append(expr.parameters.get(1));
				buffer.append(", ");
				buffer.append(expr.parameters.get(2));
				buffer.append("))");
			} else {
				throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
			}
		} else if (methodNameI.compareTo("TO_NVARCHAR") == 0 || methodNameI.compareTo("TONVARCHAR") == 0) {
			// TO_NVARCHAR writes its first argument unchanged, with no conversion; a second
			// argument is accepted but not written.
			if (expr.parameters.size() == 1) {
				formatExpr((SqlExpr) expr.parameters.get(0));
			} else if (expr.parameters.size() == 2) {
				formatExpr((SqlExpr) expr.parameters.get(0));
			} else {
				throw new FormaterException("Unrecognized parameters");
			}
		} else if (methodNameI.compareTo("NEWBOSID") == 0) {
			if (expr.parameters.size() == 1) {
				// NEWBOSID becomes a call to dbo.newbosid with its single argument.
				buffer.append("dbo.newbosid(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("Unrecognized parameters");
			}
		} else {
			// Every name not matched above is handed to the inherited handler.
			formeatUnkownMethodInvokeExpr(expr);
		}
	}

	protected void formatTrancateTableStmt(SqlTrancateTableStmt stmt) throws FormaterException {
		// TRUNCATE becomes an exec of the dbo.truncateTable procedure with the lowercased table
		// name as a quoted string argument.
		buffer.append("exec dbo.truncateTable '").append(formatTableName(stmt.tableName)).append("'");
	}

	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		// Assigns a local variable as SET variable = value, both sides formatted as expressions.
		buffer.append("SET ");
		formatExpr(stmt.variant);
		buffer.append(" = ");
		formatExpr(stmt.value);
	}

	/**
	 * Writes IF condition, then each branch between BEGIN and END as a single EXECUTE('...') of
	 * that branch's statements, so each branch runs as dynamic SQL. Branch statements are
	 * formatted into a scratch buffer, newline-separated, and passed through the inherited
	 * handleComma before going inside the quotes; the outer buffer waits in oBuffer until
	 * setBuffer restores it.
	 */
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		buffer.append("IF ");
		formatExpr(stmt.condition);
		buffer.append("\n");

		buffer.append("BEGIN\n");
		StringBuilder oBuffer = buffer;
		setBuffer(new StringBuilder());

		for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
			if (i != 0) {
				buffer.append("\n");
			}
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			formatStmt(itemStmt);
		}

		oBuffer.append("EXECUTE('").append(handleComma(buffer, 0)).append("')\n");

		oBuffer.append("END");
		// Clears the scratch buffer once the true branch is copied out, so the ELSE branch starts
		// empty; a null or empty false list writes no ELSE at all.
		buffer.setLength(0);
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			oBuffer.append("\nELSE\n");
			oBuffer.append("BEGIN\n");
			buffer.setLength(0);

			for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
				if (i != 0) {
					buffer.append("\n");
				}
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				formatStmt(itemStmt);
			}

			oBuffer.append("EXECUTE('").append(handleComma(buffer, 0)).append("')\n");
			oBuffer.append("END");
		}
		// Restoring the outer buffer is required: without it every later fragment would go to the
		// scratch builder and be missing from the output.
		setBuffer(oBuffer);

	}

	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		// Unlike IF, the WHILE body is written inline between BEGIN and END, each statement
		// followed by a newline, with a newline after END as well.
		buffer.append("WHILE ");
		formatExpr(stmt.condition);
		buffer.append("\n");

		buffer.append("BEGIN\n");

		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			buffer.append("\n");
		}

		buffer.append("END\n");
	}

	protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
		// DEALLOCATE, CLOSE and OPEN write curName exactly as given, without the leading '@'
		// removal that the cursor loop and block declarations apply.
		buffer.append("DEALLOCATE ");
		buffer.append(stmt.curName);
	}

	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		buffer.append("CLOSE ");
		buffer.append(stmt.curName);
	}

	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		buffer.append("OPEN ");
		buffer.append(stmt.curName);
	}

	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
		String curName = stmt.curName;
		// The leading '@' is dropped to match the cursor name that formatBlockStmt declares.
		if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
			curName = curName.substring(1);
		}

		buffer.append("OPEN ");
		buffer.append(curName);
		buffer.append("\n");

		buffer.append("FETCH NEXT ");
		buffer.append("FROM ");
		buffer.append(curName);
		buffer.append(" INTO ");

		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				buffer.append(", ");
			}
			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		buffer.append("\n");

		buffer.append("WHILE (@@FETCH_STATUS = 0)\n");
		buffer.append("BEGIN\n");
		int size1 = stmt.stmtList.size();
		for (int i = 0; i < size1; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			buffer.append("\n");
		}

		// The FETCH at the end of the body advances the cursor; without it @@FETCH_STATUS would
		// never change and the loop would not end.
		buffer.append("FETCH NEXT ");
		buffer.append("FROM ");
		buffer.append(curName);
		buffer.append(" INTO ");

		int size2 = stmt.intoList.size();
		for (int i = 0; i < size2; ++i) {
			if (i != 0) {
				buffer.append(", ");
			}
			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		buffer.append("\n");

		buffer.append("END\n");

		buffer.append("CLOSE ");
		buffer.append(curName);
	}

	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		// A standalone FETCH always throws; fetches are produced only inside the cursor loop
		// expansion above.
		throw new FormaterException("not support format fetch statement");
	}

	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		buffer.append("BREAK");
	}

	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		buffer.append("CONTINUE");
	}

	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		// GOTO writes the label name as given; formatLabelStmt below writes the matching "name:"
		// target.
		buffer.append("GOTO ");
		buffer.append(stmt.name);
	}

	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		buffer.append(stmt.name);
		buffer.append(":");
	}

	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size = stmt.declItemList.size();

			for (int i = 0; i < size; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;

					buffer.append("DECLARE ");
					String name = varItem.name;
					buffer.append(name);

					buffer.append(" AS ");

					// Type names match case-insensitively; sized types take length, DECIMAL and
					// NUMERIC take precision and scale, NTEXT, CLOB and NCLOB become TEXT, BLOB
					// becomes IMAGE, and unknown names are copied verbatim.
					if (varItem.dataType.equalsIgnoreCase("BIGINT")) {
						buffer.append("BIGINT");
					} else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
						buffer.append("BINARY").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BIT")) {
						buffer.append("BIT");
					} else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
						buffer.append("CHAR").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
						buffer.append("DATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
						buffer.append("DECIMAL").append(" (");
						buffer.append(varItem.precision);
						buffer.append(", ");
						buffer.append(varItem.scale);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("FLOAT")) {
						buffer.append("FLOAT");
					} else if (varItem.dataType.equalsIgnoreCase("IMAGE")) {
						buffer.append("IMAGE");
					} else if (varItem.dataType.equalsIgnoreCase("INT")) {
						buffer.append("INT");
					} else if (varItem.dataType.equalsIgnoreCase("MONEY")) {
						buffer.append("MONEY");
					} else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
						buffer.append("NCHAR").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NTEXT")) {
						buffer.append("TEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NUMERIC")) {
						buffer.append("NUMERIC").append(" (");
						buffer.append(varItem.precision);
						buffer.append(", ");
						buffer.append(varItem.scale);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						buffer.append("NVARCHAR").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("REAL")) {
						buffer.append("REAL");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLDATETIME")) {
						buffer.append("SMALLDATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLINT")) {
						buffer.append("SMALLINT");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLMONEY")) {
						buffer.append("SMALLMONEY");
					} else if (varItem.dataType.equalsIgnoreCase("SQL_VARIANT")) {
						buffer.append("SQL_VARIANT");
					} else if (varItem.dataType.equalsIgnoreCase("TEXT")) {
						buffer.append("TEXT");
					} else if (varItem.dataType.equalsIgnoreCase("TIMESTAMP")) {
						buffer.append("TIMESTAMP");
					} else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
						buffer.append("TINYINT");
					} else if (varItem.dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
						buffer.append("UNIQUEIDENTIFIER");
					} else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
						buffer.append("VARCHAR").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
						buffer.append("VARBINARY").append(" (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
						buffer.append("IMAGE");
					} else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
						buffer.append("TEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
						buffer.append("TEXT");
					} else {
						buffer.append(varItem.dataType);
					}

					if (varItem.defaultValueExpr != null) {
						// An initial value becomes a separate SET statement after the DECLARE
						// rather than part of it.
						buffer.append("\nSET ");
						buffer.append(varItem.name);
						buffer.append(" = ");
						formatExpr(varItem.defaultValueExpr);
					}
				} else if (item instanceof SqlBlockStmt.DeclCurItem) {
					SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) item;

					buffer.append("DECLARE ");
					String name = curItem.name;
					// Cursor names lose a leading '@', the same way formatCursorLoopStmt and the
					// DEALLOCATE loop below strip it.
					if (name != null && name.length() > 0 && name.charAt(0) == '@') {
						name = name.substring(1);
						buffer.append(name);
					} else {
						buffer.append(name);
					}

					buffer.append(" CURSOR FOR ");
					formatSelectBase(curItem.select);
					buffer.append("\n");
				} else {
					// Any declaration that is neither a variable nor a cursor throws.
					throw new FormaterException("unexpected statement: '" + item + "'");
				}

				buffer.append("\n");
			}
			buffer.append("\n");
		}

		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			buffer.append("\n");
		}

		// Cursors are deallocated after all statements, in declaration order, each with its
		// leading '@' removed.
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size1 = stmt.declItemList.size();

			for (int i = 0; i < size1; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclCurItem) {
					buffer.append("DEALLOCATE ");
					buffer.append(item.name != null && item.name.startsWith("@") ? item.name.substring(1) : item.name);
					buffer.append("\n");
				}
			}
		}
	}

	/**
	 * Writes ALTER TABLE with exactly one action chosen by the item's type: ADD, DROP, MODIFY for
	 * a column change, or REPLACE ... DEFAULT for adding or dropping a default; any other item
	 * throws.
	 */
	protected void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
		buffer.append("ALTER TABLE ").append(formatTableName(stmt.tableName));

		if (stmt.item instanceof SqlAlterTableAddItem) {
			// ADD writes the new columns through formatColumnDef, comma-separated, then each
			// constraint through the inherited formatTableConstraint; a constraint error is
			// rethrown with the table name in front and the original as cause.
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
			buffer.append(" ADD ");

			Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
				formatColumnDef(columnDef);
				flag = true;
			}

			iterator = addColumnDefItem.constraintItemList.iterator();
			flag = false;
			while (iterator.hasNext()) {
				SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
				try {
					formatTableConstraint(constraint);
				} catch (FormaterException ex) {
					throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
							+ "', " + ex.getMessage(), ex);
				}
			}
		} else if (stmt.item instanceof SqlAlterTableDropItem) {
			// DROP lists the lowercased column names, then the constraint names with one
			// CONSTRAINT keyword before the first; dropping columns a and b from T gives "ALTER
			// TABLE t DROP a, b".
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
			buffer.append(" DROP ");

			Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(formatColumnName(columnDef));
				flag = true;
			}

			iterator = dropColumnDefItem.constraintItemList.iterator();
			flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				} else {
					buffer.append("CONSTRAINT ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(formatColumnName(columnDef));
				flag = true;
			}
		} else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
			SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
			// A column change restates the full definition after MODIFY, so every attribute
			// formatColumnDef emits is written, not only the changed one.
			buffer.append(" MODIFY ");
			formatColumnDef(alterColumnDefItem.columnDef);
		} else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
			SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
			// A default is set with REPLACE column DEFAULT expr; dropping it uses the same form
			// with DEFAULT NULL.
			buffer.append(" REPLACE ");
			buffer.append(formatColumnName(addDefaultItem.columnName));
			buffer.append(" DEFAULT ");
			formatExpr(addDefaultItem.value);
		} else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
			SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
			buffer.append(" REPLACE ");
			buffer.append(formatColumnName(dropDefaultItem.columnName));
			buffer.append(" DEFAULT NULL");
		} else {
			throw new FormaterException("unexpect statement: '" + stmt + "'");
		}
	}

	/**
	 * Writes one FROM-clause source; null writes nothing. A simple table either maps a KSQL
	 * metadata pseudo-table onto catalog tables under fixed aliases (sysobj, syscol, sysind,
	 * const_obj, table_obj) that formatIdentifierExpr's column mappings rely on, or writes the
	 * lowercased name; any alias follows, lowercased.
	 */
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource == null) {
			return;
		}

		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				buffer.append("sysobjects").append(" ").append("sysobj");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				// USERCOLUMNS joins syscolumns to sysobjects on id so both syscol and sysobj
				// columns are available; SYSCONSTRAINTS below reads sysindexes as const_obj joined
				// to its owning sysobjects row as table_obj.
				buffer.append("syscolumns").append(" ").append("syscol").append(" ").append("LEFT JOIN")
						.append(" ").append("sysobjects sysobj ON syscol.id = sysobj.id");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
				buffer.append("sysindexes").append(" ").append("sysind");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				buffer.append("sysindexes const_obj").append(" ").append("LEFT JOIN").append(" ")
						.append("sysobjects table_obj ON const_obj.id = table_obj.id");
			} else {
				buffer.append(formatTableName(simpleTableSource.name));
			}

			if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(formatAlias(simpleTableSource.alias));
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			formatTableSource(joinedTable.left);
			// Join types map to their keywords; CommaJoin writes a bare comma and an unknown type
			// throws.
			switch (joinedTable.joinType) {
			case SqlJoinedTableSource.InnerJoin:
				buffer.append(" INNER JOIN ");
				break;
			case SqlJoinedTableSource.LeftOuterJoin:
				buffer.append(" LEFT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.RightOuterJoin:
				buffer.append(" RIGHT OUTER JOIN ");
				break;
			case SqlJoinedTableSource.FullOuterJoin:
				buffer.append(" FULL OUTER JOIN ");
				break;
			case SqlJoinedTableSource.CommaJoin:
				// cross join
				buffer.append(", ");
				break;
			default:
				throw new FormaterException("unexpect Join Type: '" + joinedTable.joinType + "'");
			}
			formatTableSource(joinedTable.right);
			// A join condition, when present, is written as ON after the right side.
			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			// A derived table is written in parentheses followed by its alias, which may be a
			// KSQL_DRIVED_n name assigned by doWidthOrderBy; with no alias nothing follows the
			// closing parenthesis.
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");

				buffer.append(formatAlias(tableSource.alias));
			}
		} else {
			throw new FormaterException("unexpect tableSource: '" + tableSource + "'");
		}
	}

	/**
	 * Maps KSQL metadata column names, case-insensitively, onto catalog columns under the aliases
	 * formatTableSource assigns, and sets isIndentity so the next char literal formatChar writes
	 * is lowercased. Any other identifier is lowercased and clears the flag. KSQL_COL_TABNAME =
	 * 'T_Order' is written as sysobj.name = 't_order'.
	 */
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		isIndentity = true;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
			ident = "syscol.name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
			ident = "syscol.cdefault";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "syscol.status";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
			ident = "sysobj.name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
			ident = "length";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
			ident = "systype.name";
		} else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
			ident = "sysind.name";
		} else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
			ident = "sysobj.name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
			ident = "const_obj.name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
			ident = "table_obj.name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			ident = "const_obj.status";
		} else {
			ident = ident != null ? ident.toLowerCase() : ident;
			isIndentity = false;
		}
		buffer.append(ident);
	}

	protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
		// Used by the equality branch of formatBinaryOpExpr for KSQL_COL_NULLABLE: 'Y' becomes 8
		// and 'N' becomes 0, compared against syscol.status; any other text throws the unchecked
		// NotSupportedException rather than FormaterException.
		SqlCharExpr charExpr = (SqlCharExpr) (expr.right);
		if (charExpr.text.equalsIgnoreCase("Y")) {
			buffer.append("8");
		} else if (charExpr.text.equalsIgnoreCase("N")) {
			buffer.append("0");
		} else {
			throw new NotSupportedException("unexpected expression: " + expr.toString());
		}
	}

	/**
	 * Writes a string literal in single quotes after three adjustments in order: KSQL
	 * constraint-type tokens become fixed numeric text, '[' is escaped when the literal is the
	 * right side of LIKE, and the text is lowercased when the previous identifier was a mapped
	 * metadata column. isIndentity is then cleared so the lowercasing covers one literal only.
	 */
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;

		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
			text = "1";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
			text = "255";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
			text = "2";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
			text = "16";
		}

		/**
		 * sybase sql数据库中，需要对like语句中的[转义
		 */
		if (context.get("like_predicate") != null && context.get("like_predicate").equals("1")) {
			// LIKE sets like_predicate to "1" just before its right side is formatted; each '['
			// becomes "[[]" so it matches a literal bracket instead of opening a character class,
			// e.g. 'a[1]%' becomes 'a[[]1]%'. Resetting the entry to "0" limits the escape to this
			// one literal.
			text = text.replaceAll("\\[", "[[]");
			context.put("like_predicate", "0");
		}

		buffer.append("'");
		buffer.append(isIndentity ? text.toLowerCase() : text);
		buffer.append("'");
		isIndentity = false;
	}

	protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
		// Validation through the inherited validateCreateTableStmt runs before anything is
		// written; columns, then the table constraints via formatTableConstraintList, then the
		// closing parenthesis follow.
		validateCreateTableStmt(stmt);

		buffer.append("CREATE TABLE ");
		buffer.append(formatTableName(stmt.name));
		buffer.append(" (");

		Iterator iterator = stmt.columnList.iterator();

		int size = 0;
		while (iterator.hasNext()) {
			if (size > 0) {
				buffer.append(", ");
			}
			SqlColumnDef column = (SqlColumnDef) iterator.next();
			formatColumnDef(column);
			size++;
		}

		formatTableConstraintList(stmt.constraintList);

		buffer.append(")");

		// More than 254 columns appends "lock datapages": 254 columns give no suffix, 255 give it.
		if (size > 254) {
			buffer.append(" lock datapages");
		}
	}

	protected String formatTableName(String tableName) {
		// These name hooks lowercase with the default locale and add no quoting; a null name
		// throws NullPointerException.
		return tableName.toLowerCase();
	}

	protected String formatConstraintName(String name) {
		return name.toLowerCase();
	}

	protected String formatAlias(String name) {
		return name.toLowerCase();
	}

	protected String formatColumnName(String name) {
		return name.toLowerCase();
	}

	protected String formateIndexName(String indexName) {
		return indexName.toLowerCase();
	}

	protected String formatViewName(String name) {
		return name.toLowerCase();
	}

	/**
	 * Set true by formatIdentifierExpr for a mapped metadata column, false for any other
	 * identifier, and cleared by formatChar after it lowercases one literal.
	 */
	private boolean isIndentity = false;

	/**
	 * Writes a binary expression with special handling first for IS, IS NOT, Dot, ESCAPE,
	 * equality, addition, OR chains and AS, and a general infix path for the rest; appendBrace
	 * only decides the parentheses around Add, OR and the general path.
	 */
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
		// expression type 4: identifier, 5: char literal
		if (expr.operator == SqlBinaryOpExpr.Is) {
			// IS NULL
			buffer.append("(");
			formatExpr(expr.left);
			// A KSQL_COL_DEFAULT operand maps to syscol.cdefault and is tested against 0 instead
			// of for NULL, so KSQL_COL_DEFAULT IS NULL becomes "(syscol.cdefault = 0)".
			if (expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr) expr.left).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
				buffer.append(" = 0)");
			} else {
				buffer.append(" IS NULL)");
			}
		} else if (expr.operator == SqlBinaryOpExpr.IsNot) {
			// IS NOT NULL
			buffer.append("(");
			formatExpr(expr.left);
			// The same mapping negated: IS NOT NULL on that column becomes "<> 0".
			if (expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr) expr.left).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
				buffer.append(" <> 0)");
			} else {
				buffer.append(" IS NOT NULL)");
			}
		} else if (expr.operator == SqlBinaryOpExpr.Dot) {
			// qualified name (owner.column)
			formatExpr(expr.left);
			buffer.append(".");
			formatExpr(expr.right);
		} else if (expr.operator == SqlBinaryOpExpr.Escape) {
			// ESCAPE
			formatExpr(expr.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(expr.right, false);
		} else if (expr.operator == SqlBinaryOpExpr.Equality) {
			// equality
			formatExpr(expr.left);
			buffer.append(" = ");
			// Equality of KSQL_COL_NULLABLE with a char literal maps Y or N to numeric status
			// values, so KSQL_COL_NULLABLE = 'Y' gives "syscol.status = 8".
			if (expr.right.type == SqlExpr.CHAR && expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr) expr.left).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
				formatValueKSQL_COL_NULLABLE(expr);
			} else {
				formatExpr(expr.right);
			}
		} else if (expr.operator == SqlBinaryOpExpr.Add) {
			// addition / string concatenation
			if (appendBrace) {
				// Nested additions are formatted with appendBrace false so a chain stays flat: (a
				// + b) + c becomes "(a + b + c)", with only the outer parentheses.
				buffer.append("(");
			}
			if (expr.left instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				if (binaryOpLeft.operator == SqlBinaryOpExpr.Add) {
					formatExpr(binaryOpLeft, false);
				} else {
					formatExpr(binaryOpLeft);
				}
			} else {
				formatExpr(expr.left);
			}
			buffer.append(" + ");
			if (expr.right instanceof SqlBinaryOpExpr) {
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
				if (binaryOpRight.operator == SqlBinaryOpExpr.Add) {
					formatExpr(binaryOpRight, false);
				} else {
					formatExpr(binaryOpRight);
				}
			} else {
				formatExpr(expr.right);
			}
			if (appendBrace) {
				buffer.append(")");
			}
		} else if (expr.operator == SqlBinaryOpExpr.BooleanOr) {
			// OR chain, flattened iteratively to avoid deep recursion
			if (appendBrace) {
				// For ((a OR b) OR c) the right operand c is pushed on list, then a and b are
				// written with OR between them, then c is popped after another OR, giving "a OR b
				// OR c" inside the optional parentheses; a right-nested OR is followed directly by
				// the inner loop.
				buffer.append("(");
			}

			List list = new ArrayList();
			SqlExpr sqlExpr = expr;
			for (;;) {
				if (sqlExpr == null && list.isEmpty()) {
					break;
				}

				while (sqlExpr != null) {
					if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
						formatExpr(sqlExpr);
						sqlExpr = null;
						continue;
					}

					SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
					if (sqlBExpr.operator != SqlBinaryOpExpr.BooleanOr) {
						formatExpr(sqlExpr);
						sqlExpr = null;
						continue;
					}

					if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
						SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
						if (binaryOpLeft.operator == SqlBinaryOpExpr.BooleanOr) {
							list.add(sqlBExpr.right);
							sqlExpr = binaryOpLeft;
						} else {
							formatExpr(binaryOpLeft);
							buffer.append(" OR ");
							sqlExpr = sqlBExpr.right;
						}
						continue;
					}

					formatExpr(sqlBExpr.left);
					buffer.append(" OR ");
					sqlExpr = sqlBExpr.right;
				}

				if (!list.isEmpty()) {
					buffer.append(" OR ");
					sqlExpr = (SqlExpr) list.remove(list.size() - 1);
				}
			}

			if (appendBrace) {
				buffer.append(")");
			}
		} else if (expr.operator == SqlBinaryOpExpr.As) {
			// AS
			formatExpr(expr.left);
			buffer.append(" AS ");

			// An identifier, char or nchar alias is lowercased and written bare through
			// formatAlias; any other right side is formatted as an expression.
			if (expr.right instanceof SqlIdentifierExpr) {
				String alias = ((SqlIdentifierExpr) expr.right).value.toLowerCase();
				buffer.append(formatAlias(alias));
			} else if (expr.right instanceof SqlCharExpr) {
				String alias = ((SqlCharExpr) expr.right).text.toLowerCase();
				buffer.append(formatAlias(alias));
			} else if (expr.right instanceof SqlNCharExpr) {
				String alias = ((SqlNCharExpr) expr.right).text.toLowerCase();
				buffer.append(formatAlias(alias));
			} else {
				formatExpr(expr.right);
			}
		} else {
			// General infix path: left operand, operator keyword, right operand. Bitwise operators
			// and Modulus throw while Mod writes %; LIKE and ILIKE both write LIKE, and NOT LIKE
			// and NOT ILIKE both write NOT LIKE.
			if (appendBrace) {
				buffer.append("(");
			}

			formatExpr(expr.left);

			switch (expr.operator) {
			case SqlBinaryOpExpr.Add:
				buffer.append(" + ");
				break;
			case SqlBinaryOpExpr.As:
				buffer.append(" AS ");
				break;
			case SqlBinaryOpExpr.Assignment:
				buffer.append(" = ");
				break;
			case SqlBinaryOpExpr.BitwiseAnd:
				throw new FormaterException("unexpect BinaryOpType: '" + expr.operator + "'");
			case SqlBinaryOpExpr.BitwiseOr:
				throw new FormaterException("unexpect BinaryOpType: '" + expr.operator + "'");
			case SqlBinaryOpExpr.BitwiseXor:
				throw new FormaterException("unexpect BinaryOpType: '" + expr.operator + "'");
			case SqlBinaryOpExpr.BooleanAnd:
				buffer.append(" AND ");
				break;
			case SqlBinaryOpExpr.BooleanOr:
				buffer.append(" OR ");
				break;
			case SqlBinaryOpExpr.Divide:
				buffer.append(" / ");
				break;
			case SqlBinaryOpExpr.Equality:
				buffer.append(" = ");
				break;
			case SqlBinaryOpExpr.GreaterThan:
				buffer.append(" > ");
				break;
			case SqlBinaryOpExpr.GreaterThanOrEqual:
				buffer.append(" >= ");
				break;
			case SqlBinaryOpExpr.LessThan:
				buffer.append(" < ");
				break;
			case SqlBinaryOpExpr.LessThanOrEqual:
				buffer.append(" <= ");
				break;
			case SqlBinaryOpExpr.LessThanOrGreater:
				buffer.append(" <> ");
				break;
			case SqlBinaryOpExpr.Modulus:
				throw new FormaterException("unexpect BinaryOpType: '" + expr.operator + "'");
			case SqlBinaryOpExpr.Like:
			case SqlBinaryOpExpr.ILike:
				buffer.append(" LIKE ");
				// Tells formatChar to escape '[' in the pattern literal formatted next.
				context.put("like_predicate", "1");
				break;
			case SqlBinaryOpExpr.RightShift:
				buffer.append(" >> ");
				break;
			case SqlBinaryOpExpr.Dot:
				buffer.append(".");
				break;
			case SqlBinaryOpExpr.Mod:
				buffer.append(" % ");
				break;
			case SqlBinaryOpExpr.Multiply:
				buffer.append(" * ");
				break;
			case SqlBinaryOpExpr.NotEqual:
				buffer.append(" != ");
				break;
			case SqlBinaryOpExpr.NotLessThan:
				buffer.append(" !< ");
				break;
			case SqlBinaryOpExpr.NotGreaterThan:
				buffer.append(" !> ");
				break;
			case SqlBinaryOpExpr.Subtract:
				buffer.append(" - ");
				break;
			case SqlBinaryOpExpr.Union:
				buffer.append(" UNION ");
				break;
			case SqlBinaryOpExpr.NotLike:
			case SqlBinaryOpExpr.NotILike:
				buffer.append(" NOT LIKE ");
				break;
			case SqlBinaryOpExpr.Concat:
				buffer.append(" + ");
				break;
			// Operator code 44 has no named constant here and is handled exactly like LIKE,
			// bracket escape included.
			case 44:
				buffer.append(" LIKE ");
				context.put("like_predicate", "1");
				break;
			default:
				throw new FormaterException("unexpect BinaryOpType: '" + expr.operator + "'");
			}

			formatExpr(expr.right);
			// Reset after the right side for every operator, so a LIKE whose pattern is not a char
			// literal does not leave the escape pending for a later literal.
			context.put("like_predicate", "0");

			if (appendBrace) {
				buffer.append(")");
			}
		}
	}

	/**
	 * Writes INSERT INTO with an optional column list, then either VALUES or a subquery. Columns
	 * named KSQL_SEQ in any case are left out of the list, and no comma is written until a column
	 * is: for columns KSQL_SEQ, A, B the list is "(a, b)". Every value expression is still
	 * written; with no values, the subquery is formatted with the statement as parent, so a union
	 * is wrapped as a derived table.
	 */
	@SuppressWarnings("rawtypes")
	public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		buffer.append("INSERT INTO ");
		SqlInsert insert = stmt.insert;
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
					if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
						hasRowNum = true;
					}
					if (!hasRowNum) {
						if (flag) {
							buffer.append(", ");
						}
						buffer.append(formatColumnName(identExpr.value));
					}
				} else if (colItem instanceof String) {
					if (flag) {
						buffer.append(", ");
					}

					buffer.append(formatColumnName((String) colItem));
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				// flag becomes true after any written column and stays false after a skipped
				// leading KSQL_SEQ; hasRowNum is reset for the next column.
				flag = (!hasRowNum || flag) ? true : false;
				hasRowNum = false;
			}

			buffer.append(")");
		}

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
			formatSelectBase(stmt.insert.subQuery, stmt);
		}
	}

	/**
	 * Passes the EXISTS expression as parent, so a union subquery is wrapped by formatSelectBase
	 * as SELECT * FROM (...) ksql_union_1.
	 */
	protected final void formatExiststExpr(SqlExistsExpr expr) throws FormaterException {
		if (expr.not) {
			buffer.append("NOT EXISTS (");
		} else {
			buffer.append("EXISTS (");
		}
		formatSelectBase(expr.subQuery, expr);
		buffer.append(")");
	}

	/**
	 * A plain select ignores parent and goes to formatSelect. For a union, a non-null parent wraps
	 * the whole union, its ORDER BY included, as "SELECT * FROM (...) ksql_union_1"; any other
	 * subtype writes nothing.
	 */
	public void formatSelectBase(SqlSelectBase select, SqlObject parent) throws FormaterException {
		if (select instanceof SqlSelect) {
			formatSelect((SqlSelect) select);
		} else if (select instanceof SqlUnionSelect) {
			if (parent != null) {
				buffer.append("SELECT * FROM (");
			}
			SqlUnionSelect unionSelect = (SqlUnionSelect) select;
			// A nested union with a different option is parenthesised to keep its grouping, so (A
			// UNION ALL B) UNION C stays "(A UNION ALL B) UNION C"; one with the same option is
			// written flat and its subQueries are merged into this select's list.
			if (unionSelect.left instanceof SqlUnionSelect
					&& ((SqlUnionSelect) unionSelect.left).option != unionSelect.option) {
				buffer.append('(');
				formatSelectBase(unionSelect.left);
				buffer.append(')');
			} else {
				formatSelectBase(unionSelect.left);
				select.subQueries.addAll(unionSelect.left.subQueries);
			}

			// option 0: UNION, 1: UNION ALL
			if (unionSelect.option == SqlUnionSelect.Union) {
				// option Union writes UNION, UnionAll writes UNION ALL, and any other value
				// throws.
				buffer.append(" UNION ");
			} else if (unionSelect.option == SqlUnionSelect.UnionAll) {
				buffer.append(" UNION ALL ");
			} else {
				throw new FormaterException("Eorr Union Option.");
			}

			if (unionSelect.right instanceof SqlUnionSelect
					&& ((SqlUnionSelect) unionSelect.right).option != unionSelect.option) {
				buffer.append('(');
				formatSelectBase(unionSelect.right);
				buffer.append(')');
			} else {
				formatSelectBase(unionSelect.right);
				select.subQueries.addAll(unionSelect.right.subQueries);
			}

			// The union's ORDER BY follows both branches, mode 0 as ASC and otherwise DESC, and
			// sits inside the wrapper when a parent is given.
			if (unionSelect.orderBy.size() != 0) {
				buffer.append(" ORDER BY ");
				boolean flag = false;
				Iterator iterator = unionSelect.orderBy.iterator();
				while (iterator.hasNext()) {
					if (flag) {
						buffer.append(", ");
					}
					SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
					formatExpr(orderByIterm.expr);
					if (orderByIterm.mode == 0) {
						buffer.append(" ASC");
					} else {
						buffer.append(" DESC");
					}
					flag = true;
				}
			}

			if (parent != null) {
				// nested union is wrapped as a derived table
				buffer.append(") ksql_union_1");
			}
		}
	}

	/**
	 * Writes UPDATE ... SET, then a FROM with the tables of multi-column subquery items, then
	 * WHERE joining those subqueries' conditions and the update's own condition with AND.
	 * replaceUpdateStmt runs first and its result decides whether the target is repeated in FROM.
	 * SET (a, b) = (select s.x, s.y from s where s.id = t.id) WHERE t.k = 1 on unaliased t gives
	 * "UPDATE t SET a = s.x, b = s.y FROM s WHERE s.id = t.id AND t.k = 1".
	 */
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		boolean updateSelf = replaceUpdateStmt(update);
		buffer.append("UPDATE ");
		buffer.append(formatTableName(update.updateTable.name));
		buffer.append(" SET ");

		Iterator iterator = update.updateList.iterator();
		List subqueryUpdateItemList = new ArrayList();
		int count = 0;

		boolean flag = false;
		while (iterator.hasNext()) {

			AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();

			if (flag) {
				buffer.append(", ");
			}

			if (abstract_item instanceof SqlUpdateItem) {
				SqlUpdateItem item = (SqlUpdateItem) abstract_item;
				buffer.append(formatColumnName(item.name));
				buffer.append(" = ");
				// A scalar subquery's select aliases are cleared in the tree before it is written,
				// so the assigned value is an unaliased column.
				if (item.expr instanceof QueryExpr) {
					SqlSelectBase qExpr = ((QueryExpr) item.expr).subQuery;
					if (qExpr instanceof SqlSelect) {
						SqlSelect select = (SqlSelect) qExpr;
						for (int i = 0; i < select.selectList.size(); ++i) {
							SqlSelectItem sItem = (SqlSelectItem) select.selectList.get(i);
							sItem.alias = null;
						}
					}
				}
				formatExpr(item.expr);

			} else if (abstract_item instanceof SubQueryUpdateItem) {

				// Columns pair with select items by position, so the subquery's select list must
				// be at least as long as columnList or get(i) throws IndexOutOfBoundsException;
				// the item is queued so its tables and condition are written after the SET list.
				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;

				subqueryUpdateItemList.add(abstract_item);
				for (int i = 0; i < queryItem.columnList.size(); ++i) {
					String column = (String) queryItem.columnList.get(i);
					if (i != 0) {
						buffer.append(", ");
					}
					buffer.append(formatColumnName(column));
					buffer.append(" = ");

					if (!(queryItem.subQuery instanceof SqlSelect)) {
						throw new FormaterException("unexpect subquery item: '" + queryItem.subQuery + "'");
					}

					SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;

					SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);

					formatExpr(subSelectItem.expr, false);

					count++;
					flag = true;
				}
			} else {
				throw new FormaterException("unexpect update item: '" + abstract_item + "'");
			}
			flag = true;
		}

		if (update.tableSource != null) {
			throw new FormaterException("update's tableSource is null");
		}

		// The first queued item opens FROM; when the target has an alias and replaceUpdateStmt
		// returned false, the target is listed first as "name alias" so the alias resolves, and
		// each subquery's table source follows, comma-separated.
		for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
			if (i == 0) {
				buffer.append(" FROM ");
				if (update.updateTable.alias != null && !updateSelf) {
					buffer.append(formatTableName(update.updateTable.name));
					buffer.append(" ").append(update.updateTable.alias.toLowerCase()).append(", ");
				}
			} else {
				buffer.append(", ");
			}

			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if (!(queryItem.subQuery instanceof SqlSelect)) {
				throw new FormaterException("unexpect queryItem subQuery: '" + queryItem + "'");
			}
			SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
			formatTableSource(subQuerySelect.tableSource);

		}

		flag = false;

		// Subquery conditions come first, joined with AND, and the update's own condition is
		// appended last.
		for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if (!(queryItem.subQuery instanceof SqlSelect)) {
				throw new FormaterException("not support query item:" + queryItem);
			}
			SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
			if (subQuerySelect.condition != null) {
				if (flag) {
					buffer.append(" AND ");
				} else {
					buffer.append(" WHERE ");
				}
				formatExpr(subQuerySelect.condition);
				flag = true;
			}
		}

		if (update.condition != null) {

			if (flag) {
				buffer.append(" AND ");
			} else {
				buffer.append(" WHERE ");
			}

			formatExpr(update.condition);
			flag = true;
		}
	}

	/**
	 * Writes expr [NOT] IN (subquery). For a plain select the first item's alias is cleared in the
	 * tree so the list yields a bare column. A union is wrapped as SELECT col FROM (union) AS
	 * ksql_union, where col is the lowercased alias or expression text of the first item of the
	 * leftmost branch: f IN (select a AS id from t UNION select b from u) gives "f IN (SELECT id
	 * FROM (... UNION ...) AS ksql_union)".
	 */
	protected void formatInSubQueryExpr(SqlInSubQueryExpr expr) throws FormaterException {
		formatExpr(expr.expr);

		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}

		SqlSelect select = null;
		if (expr.subQuery instanceof SqlSelect) {
			select = (SqlSelect) expr.subQuery;

			// An empty select list throws IndexOutOfBoundsException here.
			SqlSelectItem item = (SqlSelectItem) select.selectList.get(0);
			item.alias = null;

			formatSelectBase(expr.subQuery);
			buffer.append(")");
		} else if (expr.subQuery instanceof SqlUnionSelect) {
			SqlUnionSelect unionSelect = (SqlUnionSelect) expr.subQuery;

			// The leftmost branch must be a plain SqlSelect, or the cast below throws
			// ClassCastException.
			while (unionSelect.left instanceof SqlUnionSelect) {
				unionSelect = (SqlUnionSelect) unionSelect.left;
			}
			select = (SqlSelect) unionSelect.left;

			SqlSelectItem item = (SqlSelectItem) select.selectList.get(0);
			String colName = item.alias == null ? item.expr.toString() : item.alias;
			buffer.append("SELECT ").append(colName.toLowerCase()).append(" FROM (");

			formatSelectBase(expr.subQuery);
			buffer.append(")");
			buffer.append(" AS ksql_union)");
		} else {
			formatSelectBase(expr.subQuery);
			buffer.append(")");
		}
	}
}

package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.Map;

import kd.bos.ksql.KSqlUtil;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.util.DisCardUtil;

/**
 * DB2 dialect of SQLFormater. It maps generic column types to DB2 types, splits ALTER COLUMN
 * changes into separate statements and turns CONNECT BY queries into a recursive common table
 * expression.
 */
public class DB2SQLFormater extends SQLFormater {

	/**
	 * Writes one ALTER TABLE statement per change (type, nullability, default, constraints)
	 * because each ALTER COLUMN here carries a single action.
	 */
	protected void formatAlterColumnDef(String alterTable, SqlColumnDef column, String tableName)
			throws FormaterException {
		// Becomes true once any statement has been written. Every later statement must first
		// append a separator.
		boolean isMultiClause = false;

		if (column.dataType != null) {
			isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ALTER COLUMN ");
			buffer.append(column.name);
			buffer.append(" ");
			buffer.append("SET DATA TYPE ");
			// Type mapping matches formatColumnDef except for the INT identity case. For example,
			// precision 18 and scale 2 give "DECIMAL (18, 2)". TINYINT becomes SMALLINT, DATETIME
			// becomes TIMESTAMP, NVARCHAR/NCHAR become VARGRAPHIC/GRAPHIC, NCLOB becomes CLOB, and
			// BINARY/VARBINARY become VARCHAR FOR BIT DATA.
			if (column.dataType.equalsIgnoreCase("DECIMAL")) {
				buffer.append("DECIMAL (");
				buffer.append(column.precision);
				buffer.append(", ");
				buffer.append(column.scale);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("TINYINT"))
				buffer.append("SMALLINT");
			else if (column.dataType.equalsIgnoreCase("DATETIME"))
				buffer.append("TIMESTAMP");
			else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
				buffer.append("VARGRAPHIC (");
				buffer.append(column.length);
				buffer.append(")");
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
			} else if (column.dataType.equalsIgnoreCase("BINARY")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(") FOR BIT DATA");
			} else if (column.dataType.equalsIgnoreCase("BLOB")) {
				buffer.append("BLOB (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(") FOR BIT DATA");
			} else {
				// Any unlisted type name is written verbatim.
				buffer.append(column.dataType);
			}
			// The table is marked for reorg after a type or nullability change, but not after a
			// default or constraint change.
			setReorgTable(tableName);
		}
		if (column.allowNull != null) {
			if (column.allowNull == Boolean.TRUE) {
				// A primary-key column never gets DROP NOT NULL.
				if (!column.isPrimaryKey) {
					// Separator before a later statement: the split tag string when
					// isInsertSplitTag() is true, otherwise ";" plus CRLF.
					if (isMultiClause) {
						if (isInsertSplitTag())
							buffer.append("~9^Nz");
						else {
							buffer.append(";\r\n");
						}
					} else
						isMultiClause = true;
					buffer.append(alterTable);
					buffer.append(" ALTER COLUMN ");
					buffer.append(column.name);
					buffer.append(" ");
					buffer.append("DROP NOT NULL");
					setReorgTable(tableName);
				}
			} else {
				if (isMultiClause) {
					if (isInsertSplitTag())
						buffer.append("~9^Nz");
					else {
						buffer.append(";\r\n");
					}
				} else
					isMultiClause = true;
				buffer.append(alterTable);
				buffer.append(" ALTER COLUMN ");
				buffer.append(column.name);
				buffer.append(" ");
				buffer.append("SET NOT NULL");
				setReorgTable(tableName);
			}
		}
		if (column.defaultValueExpr != null) {
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ALTER COLUMN ");
			buffer.append(column.name);
			buffer.append(" ");
			buffer.append(" SET DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		// Set once "ALTER TABLE ... ADD CONSTRAINT name" has been opened. PRIMARY KEY, UNIQUE and
		// CHECK then skip repeating the ALTER TABLE ... ADD prefix.
		boolean isAdd = false;
		if ((column.containtName != null) && (column.containtName.length() != 0)) {
			validConstraintName(column.containtName);
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ADD");
			isAdd = true;
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}
		if (column.isPrimaryKey) {
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			buffer.append(" PRIMARY KEY (");
			buffer.append(column.name);
			buffer.append(")");
		}
		if (column.isUnique) {
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			buffer.append(" UNIQUE(");
			buffer.append(column.name);
			buffer.append(")");
		}
		if (column.checkExpr != null) {
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	/**
	 * dataType must be non-null here. It is dereferenced with no check, unlike in
	 * formatAlterColumnDef.
	 */
	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		buffer.append(column.name);
		buffer.append(" ");
		if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("DECIMAL (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("TINYINT"))
			buffer.append("SMALLINT");
		else if (column.dataType.equalsIgnoreCase("DATETIME"))
			buffer.append("TIMESTAMP");
		else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
			buffer.append("VARGRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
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
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(") FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(") FOR BIT DATA");
		} else if ((column.dataType.equalsIgnoreCase("INT")) && (column.autoIncrement)) {
			buffer.append("INT");
			context.put("Identity", column.name);
		} else {
			buffer.append(column.dataType);
		}

		// Only an explicit FALSE writes NOT NULL. TRUE or null add no nullability clause.
		if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
			if (!column.isPrimaryKey)
				DisCardUtil.discard();
		} else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE))
			buffer.append(" NOT NULL");
		else
			DisCardUtil.discard();
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}
		// The constraint name is written before PRIMARY KEY, UNIQUE and CHECK so that it names the
		// constraint that follows.
		if ((column.containtName != null) && (column.containtName.length() != 0)) {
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
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}
	
	/**
	 * Emulates CONNECT BY with a recursive common table expression KSQL_SUB_TABLE. The anchor part
	 * holds the start rows at level 0, and the recursive part joins a fresh copy of the table
	 * source (PRIOR_TAB) to KSQL_SUB_TABLE, adding 1 to the level each step.
	 */
	protected void formatHierarchicalSelect(SqlSelect select) throws FormaterException {
        buffer.append("WITH KSQL_SUB_TABLE (");
        // Column names of KSQL_SUB_TABLE are the item aliases or bare identifier names.
        boolean commaFlag = false;
        int i = 0;
        for (int size = select.selectList.size(); i < size; i++) {
            SqlSelectItem selectItem = (SqlSelectItem) select.selectList.get(i);
            // LEVEL items are skipped in the first four passes over selectList, since Level is
            // appended separately. Those passes must skip the same items in the same order so the
            // columns line up by position.
            if (((selectItem.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) selectItem.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (commaFlag) {
                buffer.append(", ");
            }
            commaFlag = true;

            // An unaliased item that is not a bare identifier has no usable column name, so the
            // query is rejected.
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery.");
            }
        }
        buffer.append(", Level");
        buffer.append(") AS (SELECT ");

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            if (((item.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            if ((item.alias != null) && (item.alias.length() != 0)) {
                formatExpr(item.expr);
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        // Anchor rows start at level 0.
        buffer.append(", 0");
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM ").append(sysSchema("SYSDUMMY1")).append(".SYSDUMMY1");
        }
        // Without a start-with condition, every row of the table source is an anchor row.
        if (select.hierarchicalQueryClause.startWithCondition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.hierarchicalQueryClause.startWithCondition);
        }
        buffer.append(" UNION ALL SELECT ");

        flag = false;
        for (i = 0; i < select.selectList.size(); i++) {
            SqlSelectItem selectItem = (SqlSelectItem) select.selectList.get(i);
            if (((selectItem.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) selectItem.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            buffer.append("PRIOR_TAB.");
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery");
            }
            flag = true;
        }
        buffer.append(", KSQL_SUB_TABLE.Level + 1");

        // The table source is selected again, aliased PRIOR_TAB, so the connect-by condition can
        // join it to the rows already produced.
        buffer.append(" FROM (SELECT ");

        iterator = select.selectList.iterator();
        flag = false;
        while (iterator.hasNext()) {
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            if (((item.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            if ((item.alias != null) && (item.alias.length() != 0)) {
                formatExpr(item.expr);
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM ").append(sysSchema()).append(".SYSDUMMY1");
        }

        buffer.append(") PRIOR_TAB, KSQL_SUB_TABLE WHERE ");
        // A null connect-by condition comes back null from the rewrite and ends here with "Error".
        SqlExpr connectBy_expr = replaceHierarchicalQueryClauseConnectByCondition(select.hierarchicalQueryClause.connectByCondition);
        if (connectBy_expr == null) {
            throw new FormaterException("Error");
        }
        formatExpr(connectBy_expr);

        // Unlike the earlier passes, LEVEL items are kept here. An unaliased LEVEL prints LEVEL,
        // which names the appended Level column.
        buffer.append(") SELECT ");
        SqlSelectItem selectItem;
        for (i = 0; i < select.selectList.size(); i++) {
            selectItem = (SqlSelectItem) select.selectList.get(i);
            if (i != 0) {
                buffer.append(", ");
            }
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery.");
            }
        }

        buffer.append(" FROM KSQL_SUB_TABLE");
        // The outer WHERE filters the finished result. Rows it removes still had their descendants
        // generated by the recursion.
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            boolean commaFlag2 = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (commaFlag2) {
                    buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                // Chinese ordering applies only when the item asks for it and ICU is enabled. Mode
                // 2 wraps the expression in COLLATION_KEY_BIT or ICU.SORTKEY with a collation
                // name; other non -1 modes write the plain expression.
                if ((orderByIterm.chineseOrderByMode != -1) && (KSqlUtil.isICUEnableInDb2())) {
                    if (orderByIterm.chineseOrderByMode == 2) {
                        if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT()) {
                            buffer.append("COLLATION_KEY_BIT (");
                        } else {
                            buffer.append("ICU.SORTKEY(");
                        }
                    }
                    formatExpr(orderByIterm.expr);
                    if (orderByIterm.chineseOrderByMode == 2)
                        if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
                            buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
                        else
                            buffer.append(",'LZH_KPINYIN')");
                } else {
                    formatExpr(orderByIterm.expr);
                }

                // Mode 0 is ascending; any other value is descending.
                if (orderByIterm.mode == 0)
                    buffer.append(" ASC");
                else {
                    buffer.append(" DESC");
                }
                commaFlag2 = true;
            }
        }

        if (select.limit != null) {
            // A count of 1 uses the singular ROW; for example, 10 gives "FETCH FIRST 10 ROWS
            // ONLY".
            if (select.limit.rowCount == 1) {
                buffer.append(" FETCH FIRST 1 ROW ONLY");
            } else {
                buffer.append(" FETCH FIRST ");
                buffer.append(select.limit.rowCount);
                buffer.append(" ROWS ONLY");
            }
        }

        // select for update
        Map optionMap = select.getOptionMapDirect();
        // Only the presence of the key matters; its value is not read.
        if (optionMap != null && optionMap.containsKey("FOR UPDATE")) {
            buffer.append(" FOR UPDATE");
        }
    }

    /**
     * Rewrites the connect-by condition so its bare identifiers refer to PRIOR_TAB. The rewrite
     * changes the tree in place, so it must run once per condition: a second run would wrap the
     * PRIOR_TAB identifiers added by the first.
     */
    private SqlExpr replaceHierarchicalQueryClauseConnectByCondition(SqlExpr expr) throws FormaterException {
        // A bare identifier becomes a binary expression with PRIOR_TAB on the left, operator code
        // 20 and the original identifier on the right.
        if ((expr instanceof SqlIdentifierExpr)) {
            SqlBinaryOpExpr binaryExpr = new SqlBinaryOpExpr();
            binaryExpr.left = new SqlIdentifierExpr("PRIOR_TAB");
            binaryExpr.operator = 20;
            binaryExpr.right = expr;

            return binaryExpr;
        }if ((expr instanceof SqlBinaryOpExpr)) {
            SqlBinaryOpExpr binaryExpr = (SqlBinaryOpExpr) expr;
            binaryExpr.left = replaceHierarchicalQueryClauseConnectByCondition(binaryExpr.left);
            binaryExpr.right = replaceHierarchicalQueryClauseConnectByCondition(binaryExpr.right);

            return binaryExpr;
        }if ((expr instanceof SqlMethodInvokeExpr)) {

            // Method parameters are replaced one by one in the existing parameter list.
            SqlMethodInvokeExpr methodInvokeExpr = (SqlMethodInvokeExpr) expr;
            for (int i = 0; i < methodInvokeExpr.parameters.size(); i++) {
                SqlExpr pramExpr = replaceHierarchicalQueryClauseConnectByCondition((SqlExpr) methodInvokeExpr.parameters.get(i));
                methodInvokeExpr.parameters.set(i, pramExpr);
            }
        } else {
            // The listed expression kinds are rejected. Any other kind, and null, is returned
            // unchanged.
            if ((expr instanceof SqlAggregateExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlAllExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlAnyExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlBetweenExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlCaseExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlExistsExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlInListExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlInSubQueryExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlNotExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlSomeExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }
        }
        return expr;
    }
    
    @Override
    protected void handleSqlSelectInUnionSelect(SqlSelectBase select) throws FormaterException {
        // A union member with a row limit is wrapped as SELECT * FROM (...) with a generated "TS_"
        // alias, so the limit stays with that member.
        if ((select instanceof SqlSelect)) {
            if (((SqlSelect) select).limit != null) {
                buffer.append("SELECT * FROM (");
                super.handleSqlSelectInUnionSelect(select);
                buffer.append(") ");
                buffer.append(getTempName("TS_"));

                return;
            }
        }

        super.handleSqlSelectInUnionSelect(select);
    }
}

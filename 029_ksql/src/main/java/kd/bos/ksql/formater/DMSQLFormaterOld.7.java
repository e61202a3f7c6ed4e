package kd.bos.ksql.formater;
import java.util.Iterator;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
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
import kd.bos.ksql.dom.expr.SqlIdentityExpr;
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
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;

/**
 * DM SQL formatter: translates expressions, identifiers, literals and the
 * INSERT and DROP TABLE statements into DM-compatible SQL text.
 */
public class DMSQLFormaterOld extends SQLFormater
{

    @Override
    public void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
        // A null expression is rejected before any output is written.
        if (expr == null)
            throw new IllegalArgumentException("expr is null");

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
            // appendBrace is used only for binary operators; other node kinds ignore it.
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
        } else if (expr instanceof SqlAllExpr) {
            formatAllExpr((SqlAllExpr) expr);
        } else if (expr instanceof SqlBetweenExpr) {
            formatBetweenExpr((SqlBetweenExpr) expr);
        } else if (expr instanceof SqlAnyExpr) {
            formatAnyExpr((SqlAnyExpr) expr);
        } else if (expr instanceof SqlSomeExpr) {
            formatSomeExpr((SqlSomeExpr) expr);
        } else if (expr instanceof SqlNullExpr) {
            buffer.append("NULL");
        } else if (expr instanceof SqlDateTimeExpr) {
            formatDateTimeExpr((SqlDateTimeExpr) expr);
        } else if (expr instanceof QueryExpr) {
            formatQueryExpr((QueryExpr) expr);
        } else if (expr instanceof SqlPriorIdentifierExpr) {
            formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
        } else if (expr instanceof SqlNotExpr) {
            formatNotExpr((SqlNotExpr) expr);
        } else if(expr.type==28) {
        	// identity field
        	formatIdentityExpr(expr);
        } else {
            throw new FormaterException("Not support " + expr);
        }

    }

	// Emits a sequence for the identity column once and references its next value.
	protected void formatIdentityExpr(SqlExpr expr) {
    	// Only the first identity expression in a formatting context emits anything; later ones
    	// append nothing, because the "Identity" key is then set. The key holds "1|" plus the
    	// sequence name.
    	if(context.get("Identity")==null) {
			// Reached only through the type check in formatExpr, so the cast fails if a node of
			// another class carries that type.
			SqlIdentityExpr ie = (SqlIdentityExpr)expr;
    		context.put("Identity", "1|"+ie.name);
			StringBuilder b = new StringBuilder();
			b.append("CREATE SEQUENCE ");
			b.append(ie.name);
			b.append(";\n");
			// The CREATE SEQUENCE line goes at the very start of the buffer, so it comes before
			// any text already written for this statement.
			buffer.insert(0, b.toString());
			buffer.append(ie.name);
			buffer.append(".Nextval");
    	}
	}

    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr)expr).value;
		// Matching is case-insensitive. Several tokens map to TABLE_NAME, and any identifier not
		// listed passes through unchanged.
		if(ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
			ident = "COLUMN_NAME";
		else if(ident.equalsIgnoreCase(Token.INDNAME.value))
			ident = "INDEX_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value))
			ident = "CREATE_TIME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
			ident = "CONSTRAINT_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
			ident = "TABLE_NAME";
		else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
			ident = "CONSTRAINT_TYPE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
			ident = "DATA_DEFAULT";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
			ident = "NULLABLE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
			ident = "DATA_TYPE";
		else if(ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
			ident = "DATA_LENGTH";
		
		buffer.append(ident);

	}

	/**
	 * Emits nothing for this node.
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
		
	}
	
	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;
		// Constraint-type tokens become the single-letter codes before quoting; other text is kept
		// as is.
		if(text.equalsIgnoreCase(Token.KSQL_CT_P.value))
			text = "P"; //Primary key
		else if(text.equalsIgnoreCase(Token.KSQL_CT_F.value))
			text = "R";//Foreign key - REFERENTIAL
		else if(text.equalsIgnoreCase(Token.KSQL_CT_U.value))
			text = "U";//Unique key
		else if(text.equalsIgnoreCase(Token.KSQL_CT_C.value))
			text = "C";//Check constraint
		buffer.append("'");
		// When "toUpperCase" is set in the context, it also applies to the mapped codes.
		if(context.get("toUpperCase")!=null)
			buffer.append(text.toUpperCase());
		else
			buffer.append(text);
		buffer.append("'");
	}

	protected void formatIFExistSelectBase(SqlSelectBase selectBase) throws FormaterException {
		if(selectBase instanceof SqlSelect) {
			SqlSelect ss = (SqlSelect)selectBase;
			// This changes the caller's select in place: its select list is replaced by a single
			// COUNT(*) item. The alias string carries the INTO CNT target, so the count is
			// selected into CNT.
			ss.selectList.clear();
			SqlAggregateExpr ae =  new SqlAggregateExpr("COUNT");
			ae.paramList.add(new SqlAllColumnExpr());
			ss.selectList.add(new SqlSelectItem(ae,"FCOUNT INTO CNT"));
			formatSelect((SqlSelect)ss);
		}else
			throw new NotSupportedException("Not support SQL Statement :"+selectBase);
		
	}
	
	@Override
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		Object tmp = null;
		SqlExpr expr = null;
		SqlInsert insert = (SqlInsert)stmt.insert;
		buffer.append((new StringBuilder("INSERT ")).toString());
		if(insert.getHints() != null){
			getHints().formatHints(insert.getHints(), insert, buffer);
			buffer.append("INTO ");
		}else{
			buffer.append("INTO ");
		}
		buffer.append(insert.tableName);
		if(!insert.columnList.isEmpty()){
			buffer.append(" (");
			// The flag means a column has already been written, so a separator goes before every
			// column but the first.
			boolean first = false;
			for(Iterator iterator = insert.columnList.iterator(); iterator.hasNext();)
			{
				if(first)
					buffer.append(", ");
				tmp = iterator.next();
				if(tmp instanceof SqlIdentifierExpr)
				{
					SqlIdentifierExpr ie = (SqlIdentifierExpr)tmp;
					// Column names are appended as given, without the identifier renaming done in
					// formatIdentifierExpr.
					buffer.append(ie.value);
				} else
				{
					// Column list entries must be identifiers or strings; anything else stops
					// formatting.
					if(!(tmp instanceof String))
						throw new FormaterException((new StringBuilder("unexpect expression: '")).append(tmp).append("'").toString());
					buffer.append((String)tmp);
				}
				first = true;
			}

			buffer.append(")");
		}
		if(insert.valueList.size() != 0){
			buffer.append(" VALUES (");
			boolean first = false;
			for(Iterator iterator = insert.valueList.iterator(); iterator.hasNext();){
				if(first)
					buffer.append(", ");
				expr = (SqlExpr)iterator.next();
				formatExpr(expr);
				first = true;
			}

			buffer.append(")");
		}else{
			// With no VALUES list, the insert takes its rows from the sub-query instead.
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery);
		}
	}

	@Override
	protected void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
		buffer.append("DROP TABLE ");
		// The table name goes through formatTableName rather than being appended raw.
		buffer.append(formatTableName(stmt.tableName));
	}
}

/*
 * Turns parsed KSQL statement trees (inserts, column definitions, selects and their table sources)
 * into Oracle SQL text by appending to the buffer held by the superclass. Row limits are written
 * with ROWNUM, either in the query's own WHERE or in wrapping subqueries. For offsets, an extra
 * wrapper is inserted back at the position where the select began. KSQL metadata pseudo-tables and
 * pseudo-columns are rewritten to Oracle dictionary views and their column names, and formatSelect
 * changes the tree's select items and aggregate parameters in place while doing so. A parallel
 * hint, read from system properties on each call, goes only on the offset wrapper.
 */
package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;

import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Oracle formatter whose methods all write into the inherited buffer and take their hint output
 * from Oracle9iHints through getHints.
 */
public class Oracle9SQLFormater extends OracleSQLFormater {
	/**
	 * Both keys are read with System.getProperty on every call to getParallelNum, so a changed
	 * property applies to the next formatted statement.
	 */
	private static String KEY_PARALLEL_ENABLE = "oracle.parallel.enable";
	private static String KEY_PARALLEL_NUM = "oracle.parallel.num";
	
	/**
	 * Passes no buffer to the superclass; how a buffer is then provided is decided there.
	 */
	public Oracle9SQLFormater() {
		super(null);
	}
	
	public Oracle9SQLFormater(StringBuilder buffer) {
		super(buffer);
	}
	
	/**
	 * Both formatInsertStmt and formatSelect fetch their hint writer through this method.
	 */
	public OracleHints getHints(){
		return Oracle9iHints.getInstance();
	}
	
	protected String getParallelHint(){
		int num = getParallelNum();
		return num > 0 ? "/*+parallel("+num+")*/" : "";
	}
	
	/**
	 * Returns -1 when parallelism is switched off, otherwise the configured count, defaulting to 8
	 * when the property is absent or not a number.
	 */
	private int getParallelNum(){
		boolean enable = true;
		String str = System.getProperty(KEY_PARALLEL_ENABLE);
		if(str != null){
			try{
				// Boolean.parseBoolean returns true only for "true" in any case, so a value such
				// as "yes" turns parallelism off.
				enable = Boolean.parseBoolean(str);
			}catch(Exception t){
				DisCardUtil.discard();
			}
		}

		if(!enable){
			return -1;
		}
		
		int num = 8;
		str = System.getProperty(KEY_PARALLEL_NUM);
		if(str != null){
			try{
				// A value such as "eight" throws NumberFormatException, which is dropped, so num
				// keeps the default 8.
				num = Integer.parseInt(str);
			}catch(Exception t){
				DisCardUtil.discard();
			}
		}
		
		return num;
	}
	
	/**
	 * Writes the literal as N'...' with expr.text placed between the quotes unchanged.
	 */
	protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
		buffer.append("N'");
		buffer.append(expr.text);
		buffer.append("'");
	}
	
	/**
	 * Writes INSERT, optional hints, INTO and the table, then an optional column list, then either
	 * a VALUES list or a subquery. A KSQL_SEQ column switches the subquery form to one that
	 * numbers its rows with ROWNUM.
	 */
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		boolean hasRowNum = false;
		SqlInsert insert = stmt.insert;

		buffer.append("INSERT ");

		// Both branches write INTO; hints only add text between INSERT and INTO.
		if (insert.getHints() != null && !insert.getHints().isEmpty()) {
			getHints().formatHints(insert.getHints(), insert, buffer);

			buffer.append("INTO ");
		} else {
			buffer.append("INTO ");
		}

		buffer.append(insert.tableName);
		
		// An empty column list writes no parentheses at all; each entry must be an identifier
		// expression or a String, anything else throws.
		if (!insert.columnList.isEmpty()) {
			buffer.append(" (");

			Iterator iterator = insert.columnList.iterator();
			boolean flag = false;
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				Object colItem = iterator.next();
				if (colItem instanceof SqlIdentifierExpr) {
					SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					// The match ignores case, and the name is still written into the column list
					// as given.
					if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
						hasRowNum = true;
					}
					buffer.append(identExpr.value);
				} else if (colItem instanceof String) {
					buffer.append((String) colItem);
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				flag = true;
			}
			buffer.append(")");
		}

		// A non-empty valueList wins; the subquery is formatted only when there are no values.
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

			// For example, INSERT INTO T (KSQL_SEQ, A) with subquery SELECT X FROM S becomes ...
			// SELECT ROWNUM,KSQL_V1.* FROM (SELECT X FROM S) KSQL_V1, so ROWNUM is the first
			// selected value and fills whichever column is listed first.
			if (hasRowNum) {
				buffer.append("SELECT ROWNUM,KSQL_V1.* FROM (");
			}

			formatSelectBase(stmt.insert.subQuery);

			if (hasRowNum) {
				buffer.append(") KSQL_V1");
			}
		}
	}
		
	/**
	 * Maps the KSQL type name, ignoring case, to an Oracle type, then appends DEFAULT, NULL or NOT
	 * NULL, CONSTRAINT, PRIMARY KEY, UNIQUE and CHECK in that order. A type name matching no
	 * branch throws FormaterException.
	 */
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		buffer.append(column.name);
		buffer.append(" ");
		
		if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARCHAR") || column.dataType.equalsIgnoreCase("VARCHAR2")) {
			buffer.append("VARCHAR2 (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			buffer.append("NCHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR") || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
			buffer.append("NVARCHAR2 (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NUMBER") || column.dataType.equalsIgnoreCase("DECIMAL")) {
			// A negative precision means none was given and yields plain NUMBER; precision 18 with
			// scale 2 gives NUMBER (18, 2).
			if (column.precision >= 0) {
				buffer.append("NUMBER (");
				buffer.append(column.precision);
				buffer.append(", ");
				buffer.append(column.scale);
				buffer.append(")");
			} else {
				buffer.append("NUMBER");
			}
		} 
		else if((column.dataType.equalsIgnoreCase("INT") && !column.autoIncrement) || 
                (column.dataType.equalsIgnoreCase("INTEGER") && !column.autoIncrement )){
            buffer.append("NUMBER (10)");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
			buffer.append("NUMBER (10)");
        }
        else if (column.dataType.equalsIgnoreCase("BIGINT")) {
			buffer.append("NUMBER (19)");
        }
        else if (column.dataType.equalsIgnoreCase("DATETIME") || column.dataType.equalsIgnoreCase("DATE")) {
			buffer.append("DATE");
		} else if (column.dataType.equalsIgnoreCase("LONG")) {
			buffer.append("LONG");
		} else if (column.dataType.equalsIgnoreCase("RAW") || column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("RAW (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("LONG RAW") || column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("LONG RAW");
		} else if (column.dataType.equalsIgnoreCase("ROWID")) {
			buffer.append("ROWID");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("CLOB");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("NCLOB");
		} else if (column.dataType.equalsIgnoreCase("BFILE")) {
			buffer.append("BFILE");
		} else if (column.dataType.equalsIgnoreCase("UROWID")) {
			buffer.append("UROWID");
		} else if (column.dataType.equalsIgnoreCase("FLOAT")) {
			// A length of 0 is treated as no precision and writes bare FLOAT.
			if (column.length != 0) {
				buffer.append("FLOAT (");
				buffer.append(column.length);
				buffer.append(")");
			} else {
				buffer.append("FLOAT");
			}
		} else if ((column.dataType.equalsIgnoreCase("INT") || column.dataType.equalsIgnoreCase("INTEGER")) && column.autoIncrement) {
			buffer.append("INT");
			
			// Records this column's name in the inherited context under "Identity".
			context.put("Identity", column.name);
		} else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
			buffer.append("XMLTYPE");
		} else {
			// Unsupported types stop the whole definition, and the message names both the column
			// and its type.
			throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '"
					+ column.dataType + "'");
		}

		// Emptiness of a character default is tested through the expression's toString(); all
		// other defaults are written by formatExpr.
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			// an empty character default is written as a single blank
			if(!(column.defaultValueExpr instanceof SqlCharExpr || column.defaultValueExpr instanceof SqlNCharExpr) || 
					!"".equals(column.defaultValueExpr.toString())){
				formatExpr(column.defaultValueExpr);
			}else{
				buffer.append(" ' ' ");
			}
		}

		// allowNull has three states: TRUE writes NULL except on primary-key columns, FALSE writes
		// NOT NULL, and null writes nothing so the database default applies.
		if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
			if (!column.isPrimaryKey) {
				buffer.append(" NULL");
			}
		} else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
			buffer.append(" NOT NULL");
		}else{
			DisCardUtil.discard();
		}

		// The name is passed to validConstraintName before CONSTRAINT is written, so a rejected
		// name stops before any constraint text is added.
		if (column.containtName != null && column.containtName.length() != 0) {
			validConstraintName(column.containtName);

			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}

		// PRIMARY KEY and UNIQUE follow the optional CONSTRAINT clause, so a given name applies to
		// the first of them written.
		if (column.isPrimaryKey ) {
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
	 * Oracle assigns ROWNUM before ORDER BY, GROUP BY and DISTINCT take effect. When any of them
	 * is present with a limit, the query is wrapped and ROWNUM is filtered outside it. Without them,
	 * ROWNUM goes into this query's own WHERE.
	 */
	protected void formatSelect(SqlSelect select) throws FormaterException {
		// CREATE TABLE ... AS is written before selectStart is taken, so an offset wrapper
		// inserted later ends up after AS.
		if (select.into != null) {
			buffer.append("CREATE TABLE ");
			buffer.append(select.into.new_table);
			buffer.append(" AS ");
		}        

		// Position where this select's own text starts; the offset wrapper is inserted here.
		int selectStart = buffer.length();
		// This test must stay the same as the one that closes the wrapper further down; the
		// ROWNUM-in-WHERE test is its exact opposite, so exactly one of the two limit forms is
		// written.
		if (select.limit != null && (select.orderBy.size() != 0 || select.groupBy.size() != 0 || select.distinct == 1)) {
			buffer.append("SELECT * FROM (SELECT ");
		} else {
			buffer.append("SELECT ");			
		}
        // In the wrapped case the hints land inside the inner SELECT, right after its keyword.
        getHints().formatHints(select.getHints(), select, buffer);
		// distinct 1 writes DISTINCT, 0 writes nothing, and any other value throws.
		if (select.distinct == 1) {
			buffer.append("DISTINCT ");
		} else if (select.distinct == 0) {	
			DisCardUtil.discard();
		} else {
			throw new FormaterException("distinct option not support.");
		}

		Iterator iterator = select.selectList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", ");
			}
			// The alias is assigned to the item itself, so it is still set if the same tree is
			// formatted again.
			SqlSelectItem item = (SqlSelectItem) iterator.next();
			// KSQL metadata columns without an alias keep their KSQL name as alias
			if(item.expr instanceof SqlIdentifierExpr)
			{
				if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value) && item.alias == null)
				item.alias = Token.KSQL_COL_NAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value) && item.alias == null)
					item.alias = Token.KSQL_COL_DEFAULT.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value) && item.alias == null)
					item.alias = Token.TABNAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value) && item.alias == null)
					item.alias = Token.KSQL_CREATETIME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value) && item.alias == null)
					item.alias = Token.KSQL_COL_TABNAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value) && item.alias == null)
					item.alias = Token.KSQL_COL_LENGTH.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value) && item.alias == null)
					item.alias = Token.KSQL_COL_TYPE.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value) && item.alias == null)
					item.alias = Token.KSQL_COL_NULLABLE.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value) && item.alias == null)
					item.alias = Token.INDNAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value) && item.alias == null)
					item.alias = Token.KSQL_CONS_NAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value) && item.alias == null)
					item.alias = Token.KSQL_CONS_TABNAME.value;
				else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value) && item.alias == null)
					item.alias = Token.KSQL_CONS_TYPE.value;
			}
			else if (item.expr instanceof SqlAggregateExpr)
			{
				// Metadata names inside aggregate arguments are renamed in place to dictionary
				// columns, so a count over the KSQL column-name token is written as a count over
				// COLUMN_NAME.
				List TparamList = ((SqlAggregateExpr) item.expr).paramList;
				Iterator paramListItor = TparamList.iterator();
				while (paramListItor.hasNext()) 
				{
					SqlExpr param = (SqlExpr) paramListItor.next();
					if(param instanceof SqlIdentifierExpr)
					{
						if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
						{
							((SqlIdentifierExpr)param).value  = "COLUMN_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
						{
							((SqlIdentifierExpr)param).value = "TABLE_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.TABNAME.value))
						{
							((SqlIdentifierExpr)param).value = "TABLE_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.INDNAME.value))
						{
							((SqlIdentifierExpr)param).value = "INDEX_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
						{
							((SqlIdentifierExpr)param).value = "CONSTRAINT_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
						{
							((SqlIdentifierExpr)param).value = "TABLE_NAME";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
						{
							((SqlIdentifierExpr)param).value = "CONSTRAINT_TYPE";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
						{
							((SqlIdentifierExpr)param).value = "DATA_DEFAULT";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
						{
							((SqlIdentifierExpr)param).value = "NULLABLE";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
						{
							((SqlIdentifierExpr)param).value = "DATA_LENGTH";
							continue;
						}
						else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
						{
							((SqlIdentifierExpr)param).value = "DATA_TYPE";
							continue;
						}
					}
					
                }
				
			}
             // Because unaliased metadata identifiers were just given aliases, they normally take
             // this branch: the KSQL name is replaced by the matching dictionary column and the
             // KSQL name follows as the upper-cased alias.
             if (item.alias != null && item.alias.length() != 0) 
            {
            	if(item.expr instanceof SqlIdentifierExpr)
    			{
            		if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
            		{
            			SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
            			columnNameExpr.value = "COLUMN_NAME";
            			formatExpr(columnNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "TABLE_NAME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "TABLE_NAME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CREATE_TIME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "INDEX_NAME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CONSTRAINT_NAME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "TABLE_NAME";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CONSTRAINT_TYPE";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "DATA_DEFAULT";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "NULLABLE";
            			formatExpr(tableNameExpr);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "DATA_TYPE";
            			formatExpr(tableNameExpr);
            		}
            		else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "DATA_LENGTH";
            			formatExpr(tableNameExpr);
            		}else
                		formatExpr(item.expr);
    			}
            	else
            		formatExpr(item.expr);
            	
                // Aliases are appended without AS and always in upper case.
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else {
            	// Metadata identifiers reach this branch only when their alias is an empty string,
            	// since a null alias was filled in above.
            	if(item.expr instanceof SqlIdentifierExpr)
    			{
            		if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
            		{
            			SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
            			columnNameExpr.value = "COLUMN_NAME";
            			formatExpr(columnNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "TABLE_NAME";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CREATE_TIME";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "INDEX_NAME";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CONSTRAINT_NAME";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "TABLE_NAME";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "CONSTRAINT_TYPE";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "DATA_DEFAULT";
            			formatExpr(tableNameExpr,false);
            		}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
            		{
            			SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
            			tableNameExpr.value = "NULLABLE";
            			formatExpr(tableNameExpr,false);
            		}else 
                		formatExpr(item.expr,false);
    			}
            	else
            		formatExpr(item.expr,false);
            }
			flag = true;
		}

		// A select without a table source reads from DUAL.
		if (select.tableSource != null) {
			buffer.append(" FROM ");
			formatTableSource(select.tableSource);
		} else {
			buffer.append(" FROM DUAL");
		}

		boolean whereFlag = false;
		if (select.condition != null) {
			buffer.append(" WHERE ");
			formatExpr(select.condition);

			whereFlag = true;
		}

      // Simple limit: rowCount 10 with offset 20 writes ROWNUM <= 30 here, joined with AND when a
      // WHERE condition was already written.
      if (select.limit != null&&select.orderBy.size()==0&&select.groupBy.size()==0&&select.distinct!=1) {
			if (!whereFlag) {
				buffer.append(" WHERE ROWNUM <= ");
			} else {
				buffer.append(" AND ROWNUM <= ");
			}
			buffer.append(select.limit.rowCount + select.limit.offset);
			// The Percent check runs after the number is appended, so the buffer already holds
			// partial text when it throws.
			if (select.limit.type == SqlSelectLimit.Percent) {
				throw new FormaterException("Not support");
			}

			whereFlag = true;
		}

		// START WITH is optional, but a hierarchical clause without a CONNECT BY condition throws.
		if (select.hierarchicalQueryClause != null) {
			if (select.hierarchicalQueryClause.startWithCondition != null) {
				buffer.append(" START WITH ");
				formatExpr(select.hierarchicalQueryClause.startWithCondition);
			}

			if (select.hierarchicalQueryClause.connectByCondition != null) {
				buffer.append(" CONNECT BY ");
				formatExpr(select.hierarchicalQueryClause.connectByCondition);
			} else {
				throw new FormaterException("connectByCondition is null");
			}
		}

		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY ");
			// With rollup, the whole group list is wrapped as ROLLUP(a, b).
			if(select.hasWithRollUp)
				buffer.append("ROLLUP(");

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

			if(select.hasWithRollUp)
				buffer.append(")");
		}

		if (select.having != null) {
			buffer.append(" HAVING ");
			formatExpr(select.having);
		}

		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY ");
			flag = false;
			iterator = select.orderBy.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
				// A mode of -1 means a plain sort; modes 2, 3 and 4 wrap the expression in NLSSORT
				// with the pinyin, stroke or radical collation.
				if(orderByIterm.chineseOrderByMode != -1)
				{
					buffer.append("NLSSORT(");
					formatExpr(orderByIterm.expr);
					buffer.append(","+"'"+"NLS_SORT=");
					if(orderByIterm.chineseOrderByMode == 2)
						buffer.append("SCHINESE_PINYIN_M')");
					else if(orderByIterm.chineseOrderByMode == 3)
						buffer.append("SCHINESE_STROKE_M')");
					else if(orderByIterm.chineseOrderByMode == 4)
						buffer.append("SCHINESE_RADICAL_M')");
					
				}
				else
				{
					formatExpr(orderByIterm.expr);
				}

				// Mode 0 writes ASC; every other value writes DESC.
				if (orderByIterm.mode == 0) {
					buffer.append(" ASC");
				} else {
					buffer.append(" DESC");
				}
				
				flag = true;
			}

			if (select.distinct != 1 && select.limit != null && select.groupBy.size() == 0) {
				DisCardUtil.discard();
			}
		}
		// Closes the wrapper opened at the start, so ROWNUM is filtered after ORDER BY, GROUP BY
		// or DISTINCT take effect; rowCount 10 with offset 20 gives ") WHERE ROWNUM <= 30".
		if (select.limit != null&&(select.groupBy.size()!= 0||select.orderBy.size() != 0||select.distinct == 1)) {

			if (select.limit != null) {
				buffer.append(") WHERE ROWNUM <= ");
				buffer.append(select.limit.rowCount + select.limit.offset); 

				if (select.limit.type == SqlSelectLimit.Percent) {
					throw new FormaterException("Not support");
				}
			}
		}
		// For an offset, rows are numbered in a second wrapper and filtered with BETWEEN offset+1
		// AND offset+rowCount. The wrapper is inserted where this select began, so text written
		// before it stays outside the wrapper.
		if (select.limit != null&&select.limit.offset!=0) {
			buffer.insert(selectStart, "SELECT "+getParallelHint()+"* FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ( ");
			// With rowCount 10 and offset 20, the inner limit keeps 30 rows and this wrapper
			// numbers them as rownum_r and keeps rows 21 to 30; the parallel hint sits on the
			// outermost SELECT.
			buffer.append(")  rownum_t) rownum_t2 WHERE rownum_t2.rownum_r BETWEEN ").append(select.limit.offset+1).append(" AND ").append(select.limit.rowCount+select.limit.offset);
		}		

	}

	/**
	 * A null source writes nothing. Plain tables may be renamed or get FOR UPDATE, joins are
	 * written by recursing into both sides, and subqueries are parenthesised; any other source
	 * type throws.
	 */
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource == null)
        {
			return;
		}

		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			if (simpleTableSource.isVariableTable()) {
				// A variable table is written as TABLE(?), leaving the value to a bound parameter.
				buffer.append("TABLE(?)");
			}else if(simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)){
				// The user-tables pseudo-table becomes a subquery over USER_OBJECTS that exposes
				// TABLE_NAME and CREATE_TIME, the names formatSelect writes for the table-name and
				// create-time pseudo-columns.
				buffer.append("(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value))
			{
				// Both column pseudo-tables read USER_TAB_COLUMNS, whose COLUMN_NAME,
				// DATA_DEFAULT, NULLABLE, DATA_TYPE and DATA_LENGTH are the columns formatSelect
				// maps to.
				buffer.append("USER_TAB_COLUMNS");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value))
			{
				buffer.append("USER_TAB_COLUMNS");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value))
			{
			buffer.append("USER_INDEXES");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value))
			{
				buffer.append("USER_CONSTRAINTS");
			}
			else 
			{
				buffer.append(simpleTableSource.name);
			}

            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0)
            {
            	buffer.append(" ");
                // Aliases are written in upper case and without AS.
                buffer.append(simpleTableSource.alias.toUpperCase());
            }
            
            if (simpleTableSource.lockingHint != null && simpleTableSource.lockingHint.length() > 0) {				
            	// Only "holdlock", in any case, adds FOR UPDATE, written right after the table and
            	// alias; other locking hints write nothing.
            	if ("holdlock".equalsIgnoreCase(simpleTableSource.lockingHint)) {
                    buffer.append(" FOR UPDATE");
                } 
    		}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

			// Left side, join keyword, right side, then ON; nested joins come out in order because
			// each side recurses through this method.
			formatTableSource(joinedTable.left);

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
				buffer.append(", ");
				break;
			default:
				// A join type outside the five handled ones throws.
				throw new FormaterException("error");
			}

			formatTableSource(joinedTable.right);

			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;

			buffer.append("(");
			// The inner query is written through formatSelectBase between parentheses, followed by
			// its upper-cased alias when one is set.
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
            if(tableSource.alias!=null){
            buffer.append(" ");
            buffer.append(tableSource.alias.toUpperCase());
            }
		} else {
			// Any other table-source type throws with the source in the message.
			throw new FormaterException("not support tableSource:" + tableSource);
		}
	}	
}

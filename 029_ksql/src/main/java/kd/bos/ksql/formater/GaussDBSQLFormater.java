/*
 * Renders a parsed KSQL statement tree as SQL text for a database that reads its metadata from
 * information_schema and pg_ catalog views. Every method appends to the inherited buffer, so the
 * output order is exactly the order of the calls. The base formatter sends each node to the
 * overrides here, and these recurse through formatExpr, formatTableSource and formatSelectBase.
 * formatSelect also records the select list's column names in formaterContext under
 * realColumnNames, and it controls that with the mutable saveColumnName2Context flag. IF is
 * written as an anonymous DO block, while block, loop, cursor, jump and variable statements throw
 * FormaterException.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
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
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * Dialect formatter that overrides the SQLFormater hooks so that each node is written in the
 * target syntax. Besides the shared buffer, the instance holds saveColumnName2Context. Once that
 * flag turns false it stays false for the life of the instance, so later selects formatted by the
 * same instance publish no column names.
 */
public class GaussDBSQLFormater extends SQLFormater {

	
	/**
	 * Controls whether formatSelect may publish the select-list names to formaterContext. It
	 * starts true and is ANDed with the options on every select. It is cleared when an unaliased
	 * name begins with the multiply token. The save/restore around nested expressions only turns
	 * it back to true if it was true before, so a cleared flag is never set again.
	 */
	private boolean saveColumnName2Context=true;
	public GaussDBSQLFormater(){
		// Passes a null builder to the base constructor, so the base class decides which buffer is
		// used.
		this(null);
	}
	
	/**
	 * Writes into the given builder through the inherited buffer, so the caller can collect the
	 * SQL from the same StringBuilder.
	 */
	public GaussDBSQLFormater(StringBuilder sb) {
		super(sb);
	}
	@Override
	protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
		
		// Lists only the base tables of the public schema, sorted by name; the table_type filter
		// leaves views out. None of the statement's fields are read.
		String sql = "select table_name as name from information_schema.tables where table_schema ='public' and table_type = 'BASE TABLE' order by table_name";
		buffer.append(sql);
	}
	
	@Override
	protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
		
		// Reads column metadata from information_schema.columns under the names that callers
		// expect (default_length, data_precision, data_scale, nullable). With no table name given,
		// every column in the public schema is returned.
		String sql = "select column_name, data_type, character_maximum_length default_length, numeric_precision as data_precision,numeric_scale data_scale, is_nullable nullable, table_name  from information_schema.columns where table_schema ='public' ";
		
		// A null or empty table name adds no filter. Otherwise the name is lowercased to match the
		// lowercase names this formatter writes in ALTER TABLE and column definitions.
		if((stmt.tableName!=null) && (stmt.tableName.length()!=0)) {
			sql += "and table_name = '"+stmt.tableName.toLowerCase()+"' ";
		}
		buffer.append(sql);
	}

	@Override
	protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
		// Produces CALL name (args). An empty parameter list still gives CALL name (). For
		// example, procedure p with parameters 1 and 'a' becomes CALL p (1, 'a').
		buffer.append("CALL ");
		buffer.append(stmt.processName);
		buffer.append(" (");
		if(stmt.paramList.size() != 0){
			boolean flag = false;
			Iterator iterator = stmt.paramList.iterator();
			while(iterator.hasNext()){
				// The separator flag puts a comma before every argument except the first, and the
				// same pattern is used in each list loop in this class.
				if(flag){
					buffer.append(", ");
				} 
				SqlExpr expr = (SqlExpr)iterator.next();
				formatExpr(expr);
				flag = true;
			}
		}
		buffer.append(')');	
	}
	@Override
	protected void formatDropViewStmt(SqlDropViewStmt stmt)
			throws FormaterException {
		// Adds CASCADE, so objects that depend on the view are dropped together with it. The view
		// name is written exactly as given.
		buffer.append("DROP VIEW ");
		buffer.append(stmt.viewName);
		buffer.append(" CASCADE ");
	}
	
	/**
	 * Writes one column definition in a fixed order: the lowercased name, the mapped type,
	 * nullability, DEFAULT, a named CONSTRAINT, PRIMARY KEY, UNIQUE and CHECK. CREATE TABLE and
	 * ALTER TABLE ADD both use it. A null name is rejected before anything is appended, so the
	 * buffer is left untouched in that case.
	 */
	@Override
	protected void formatColumnDef(SqlColumnDef column)
			throws FormaterException {
		if(column.name==null){
			throw new FormaterException("column name is null");
		}
		
		// A limit of -1 means no limit. The length check only runs when the limit field is set to
		// some other value.
		if(this.max_length_of_constraint_name!=-1){
			if((column.name!=null) && (column.name.length()>this.max_length_of_constraint_name)){
				throw new FormaterException("column name greate than "+this.max_length_of_column_name+", column name is '"+column.name+"'");
			}
		}
		// The name is lowercased, the same case used for table names in ALTER TABLE and for column
		// names in ALTER COLUMN.
		buffer.append(column.name.toLowerCase());
		buffer.append(" ");
		addColumnDataType(column);
		
		// Nullability has three states. TRUE writes NULL except on a primary-key column, where
		// NULL is left out. FALSE writes NOT NULL. A null value writes nothing, so the database
		// default applies.
		if((column.allowNull!=null) && (column.allowNull == Boolean.TRUE)){
			if(!column.isPrimaryKey){
				buffer.append(" NULL");
			}
		}else if((column.allowNull!=null) && (column.allowNull == Boolean.FALSE)){
			buffer.append(" NOT NULL");
		}else{
			DisCardUtil.discard();
		}
		
		// The default expression is formatted with formatExpr, so literals and function calls in
		// it are translated the same way as anywhere else.
		if(column.defaultValueExpr != null){
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}
		// A non-empty constraint name is checked by the base class before CONSTRAINT name is
		// written. The name then applies to the PRIMARY KEY, UNIQUE or CHECK clause that follows.
		if((column.containtName != null) && (column.containtName.length() != 0)){
			validConstraintName(column.containtName);
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}
		if(column.isPrimaryKey){
			buffer.append(" PRIMARY KEY");
		}
		
		if(column.isUnique){
			buffer.append(" UNIQUE");
		}
		if(column.checkExpr != null) {
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}
	
	

	/**
	 * Renders ALTER TABLE with exactly one action taken from stmt.item: add columns or
	 * constraints, drop columns or constraints, change a column's type, set a default, or drop a
	 * default. Any other kind of item throws. The table name is lowercased. The method is final,
	 * so subclasses keep this dispatch.
	 */
	@Override
	protected final void formatAlterTableStmt(SqlAlterTableStmt stmt)
			throws FormaterException {
		buffer.append("ALTER TABLE ");
		buffer.append(stmt.tableName.toLowerCase());
		Iterator iterator;
		if(stmt.item instanceof SqlAlterTableAddItem){
			
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)stmt.item;
			// Each new column and constraint is opened by ADD, separated by commas.
			buffer.append(" ADD ");
			// The first added column follows the single ADD that was already written, and each
			// later one is introduced by ", ADD ". For example, columns a and b give ADD a ...,
			// ADD b ....
			boolean flag = false;
			iterator = addColumnDefItem.columnDefItemList.iterator();
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ADD ");
				}
				
				SqlColumnDef columnDef = (SqlColumnDef)iterator.next();
				formatColumnDef(columnDef);
				
				flag = true;
			}
			
			iterator = addColumnDefItem.constraintItemList.iterator();
			// The constraint loop seeds its flag from whether any column was written. A constraint
			// that follows columns therefore gets ", ADD ", while a constraint-only ALTER uses the
			// leading ADD for its first constraint.
			flag = !addColumnDefItem.columnDefItemList.isEmpty();
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ADD ");
				}
				SqlTableConstraint constraint = (SqlTableConstraint)iterator.next();
				
				try {
					// A failing constraint is rethrown with the table name added to the message
					// and the original exception attached as the cause, so the error shows which
					// ALTER failed.
					formatTableConstraint(constraint);
				} catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '"+stmt.tableName+"', "+ex.getMessage(), ex);
				}
				flag = true;
			}
		}else if(stmt.item instanceof SqlAlterTableDropItem){
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)stmt.item;
			
			// DROP is written once. The first column name is preceded by COLUMN and the others are
			// joined with commas, so columns a and b give DROP COLUMN a, b. Names are written as
			// given.
			buffer.append(" DROP ");
			boolean flag = false;
			iterator = dropColumnDefItem.columnDefItemList.iterator();
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ");
				}else{
					buffer.append("COLUMN ");
				}
				
				String columnDef = (String)iterator.next();
                buffer.append(columnDef);	
				flag = true;
			}
			
			iterator = dropColumnDefItem.constraintItemList.iterator();
			// The constraint list restarts its own flag, so its first name is preceded by
			// CONSTRAINT and the later ones by a comma.
			flag = false;
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ");
				}else{
					buffer.append("CONSTRAINT ");
				}
				String columnDef = (String)iterator.next();
				buffer.append(columnDef);
				flag = true;
			}
		}else if(stmt.item instanceof SqlAlterTableAlterColumnItem){
			SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)stmt.item;
			
			// The column's new type is written with the type keyword. NOT NULL is handled
			// separately afterwards and may be appended as a second ALTER TABLE statement after a
			// semicolon.
			buffer.append(" ALTER COLUMN ");
			formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
			formatColumnDefForAlterColumnNotNull(stmt,alterColumnDefItem.columnDef);
		}else if(stmt.item instanceof SqlAlterTableAddDefaultItem){
			SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
			// SET DEFAULT and DROP DEFAULT take the column name as given, without lowercasing,
			// unlike the ADD and ALTER paths.
			buffer.append(" ALTER COLUMN ");
			buffer.append(addDefaultItem.columnName);
			buffer.append(" SET DEFAULT ");
			formatExpr(addDefaultItem.value);
		} else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
			SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
			buffer.append(" ALTER COLUMN ");
			buffer.append(dropDefaultItem.columnName);
			buffer.append(" DROP DEFAULT");
		}else{
			throw new FormaterException("TODO");
		}
	}

	/**
	 * Writes a quoted 'Y-MM-DD HH:MI:SS' literal and pads every field below 10 with one leading
	 * zero. For example, month 3 becomes -03, minute 0 becomes :00 and second 9 becomes :09. The
	 * year is also padded only to two digits, so a year below 10 gets exactly one zero.
	 */
	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr)
			throws FormaterException {
		if(expr.getYear() < 10){
			buffer.append("'0");
		}else{
			buffer.append("'");
		}
		buffer.append(expr.getYear());
		if(expr.getMonth() < 10){
			buffer.append("-0");
		}else{
			buffer.append("-");
		}
		buffer.append(expr.getMonth());
		if(expr.getDate() < 10){
			buffer.append("-0");
		}else{
			buffer.append("-");
		}
		buffer.append(expr.getDate());
		if(expr.getHour() < 10){
			buffer.append(" 0");
		}else{
			buffer.append(" ");
		}
		buffer.append(expr.getHour());
		if(expr.getMinute() < 10){
			buffer.append(":0");
		}else{
			buffer.append(":");
		}
		buffer.append(expr.getMinute());
		if(expr.getSecond() < 10){
			buffer.append(":0");
		}else{
			buffer.append(":");
		}
		buffer.append(expr.getSecond());
		buffer.append("'");
	}

	/**
	 * Renders a SELECT. SELECT INTO becomes CREATE TABLE name AS SELECT. When the query has both a
	 * row limit and ORDER BY, the sorted query is wrapped as a derived table named L_JOBS and
	 * LIMIT is applied outside it; otherwise LIMIT follows directly. The method also collects the
	 * select-list names for formaterContext.
	 */
	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		if(select.into != null){
			buffer.append("CREATE TABLE ");
			buffer.append(select.into.new_table);
			buffer.append(" AS ");
		}
		
		//取top的排序
		if((select.limit == null) || (select.limit.rowCount == -1) || (select.orderBy.size()==0)){
			// A plain SELECT is written unless a real row limit (rowCount other than -1) and at
			// least one ORDER BY item are both present. That combination opens SELECT * FROM
			// (SELECT, which is closed after ORDER BY.
			buffer.append("SELECT ");
		}else{
			buffer.append("SELECT * FROM (SELECT ");
		}
		
		// distinct is 1 for DISTINCT and 0 for none, and any other value throws.
		if(select.distinct == 1){
			buffer.append("DISTINCT ");
		}else if(select.distinct == 0){
			DisCardUtil.discard();
		}else{
			throw new FormaterException("distinct option not support.");
		}
		
		// Names are collected only if the flag is still set and the options ask for it. The result
		// is stored back into the field, so a false value here also applies to every later select
		// on this instance.
		this.saveColumnName2Context = this.saveColumnName2Context && (options!=null) && options.isSaveColumnName2Context();
		ArrayList<String> realColumnNames = new ArrayList<String>();
		boolean flag = false;
		Iterator iterator = select.selectList.iterator();
		
		while(iterator.hasNext()){
			if(flag){
				buffer.append(", ");
			}
			
			SqlSelectItem item = (SqlSelectItem)iterator.next();
			if((item.alias != null) && (item.alias.length()!=0)){
				// For an aliased item, a string literal is wrapped in CAST(... AS VARCHAR), and
				// any other expression is formatted normally. The alias is then written in
				// lowercase.
				if((item.expr instanceof SqlCharExpr) || (item.expr instanceof SqlNCharExpr)){
					buffer.append("CAST(");
					formatExpr(item.expr);
					buffer.append(" AS VARCHAR)");
				}else{
					// Collection is switched off while the item's expression is formatted, so a
					// subquery inside it cannot record its own columns. It is restored only if it
					// was on before, which keeps a false flag false.
					boolean currentSaveColumnName2Context = this.saveColumnName2Context;
					if(currentSaveColumnName2Context){
						saveColumnName2Context = false;
					}
					
					formatExpr(item.expr);
					
					if(currentSaveColumnName2Context){
						this.saveColumnName2Context = true;
					}
				}

				buffer.append(" AS ");
				buffer.append(item.alias.toLowerCase());
				
				if(saveColumnName2Context){
					
					// The alias is recorded in upper case with one pair of surrounding double
					// quotes or square brackets removed. For example, alias "Amt" is written to
					// SQL as "amt" but recorded as AMT.
					realColumnNames.add(parseRealNameOrAlias(item.alias).toUpperCase());
				}
				
			}else{
				boolean currentSaveColumnName2Context = this.saveColumnName2Context;
				if(currentSaveColumnName2Context){
					saveColumnName2Context = false;
				}
				// An unaliased item is formatted with appendBrace false, so a top-level binary
				// expression such as a + b gets no outer parentheses.
				formatExpr(item.expr,false);

				if(currentSaveColumnName2Context){
					this.saveColumnName2Context = true;
				}
				
				if(saveColumnName2Context){
					String columnName;
					// 4: identifier expression, 0: binary operator expression
					if(item.expr.type==SqlExpr.IDENTIFIER){
						columnName = parseRealNameOrAlias(item.expr.toString());
					}else if(item.expr.type==SqlExpr.BINARY_OP){
						columnName = parseRealNameOrAlias(((SqlBinaryOpExpr)item.expr).right.toString());
					}else{
						columnName = item.expr.toString();
					}
					// A name that starts with the multiply token is a star column whose real names
					// are unknown. Collection is switched off for the remaining items, and the
					// list is not published.
					if(columnName.startsWith(Token.MulToken.value)){
						this.saveColumnName2Context = false;
					}
					realColumnNames.add(columnName);
				}
			}
			
			flag = true;
		}
		
		// The list is published only by the first select that finds the property unset. A subquery
		// or a later select formatted in the same context does not overwrite it.
		if(formaterContext.getProperty("realColumnNames") == null){
			if(saveColumnName2Context){
				formaterContext.setProperty("realColumnNames", realColumnNames);
			}
		}
		
		if(select.tableSource != null) {
			buffer.append(" FROM ");
			formatTableSource(select.tableSource);
		}
		
		if(select.condition != null){
			buffer.append(" WHERE ");
			formatExpr(select.condition);
		}
		// A hierarchical query clause throws, but only after FROM and WHERE have already been
		// appended to the buffer.
		if(select.hierarchicalQueryClause != null) {
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}
		
		
		if(select.groupBy.size()!=0) {
			buffer.append(" GROUP BY ");
			flag = false;
			iterator = select.groupBy.iterator();
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ");
				}
				
				SqlExpr expr = (SqlExpr)iterator.next();
				formatExpr(expr);
				flag = true;
			}
		}

		if(select.having != null) {
			buffer.append(" HAVING ");
			formatExpr(select.having);
		}
		
		if( select.orderBy.size()!=0) {
			buffer.append(" ORDER BY ");
			flag = false;
			iterator = select.orderBy.iterator();
			while(iterator.hasNext()){
				if(flag){
					buffer.append(", ");
				}
				
				SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
				formatExpr(orderByIterm.expr);
				// mode 0 is written as ASC, and every other value is written as DESC.
				if(orderByIterm.mode  == 0){
					buffer.append(" ASC");
				}else{
					buffer.append(" DESC");
				}
				flag = true;
			}
		}
		// A rowCount of -1 means no limit. With ORDER BY, the wrapper opened at the start is
		// closed first. For example, top 10 ordered by a gives SELECT * FROM (SELECT ... ORDER BY
		// a ASC) L_JOBS LIMIT 10.
		if(select.limit != null && (select.limit.rowCount != -1)){
			//取top的排序
			if(select.orderBy.size()!=0){
				buffer.append(") L_JOBS LIMIT ");
			}else{
				buffer.append(" LIMIT ");
			}
			
			buffer.append(select.limit.rowCount);
			
			// Percent limits throw after the row count has already been appended. An offset of 0
			// writes nothing, and an offset of 20 adds OFFSET 20 after the limit.
			if(select.limit.type == SqlSelectLimit.Percent){
				throw new FormaterException("Not support");
			}else{

				if(select.limit.offset != 0){
					buffer.append(" OFFSET ");
					buffer.append(select.limit.offset);
				}
				
			}
		}
	}
	
	/**
	 * Removes one pair of enclosing double quotes or square brackets, so [Name] becomes Name. Any
	 * other text is returned unchanged. The argument must be non-empty, because the first and last
	 * characters are read unconditionally.
	 */
	private String parseRealNameOrAlias(String columnName){
		boolean removeFirstAndLast = ((columnName.charAt(0)=='\"') && (columnName.charAt(columnName.length()-1)=='\"'));
		removeFirstAndLast =  removeFirstAndLast || ((columnName.charAt(0)=='[') && (columnName.charAt(columnName.length()-1)==']') ) ;
		if(removeFirstAndLast){
			columnName =columnName.substring(1, columnName.length()-1);
		}
		return columnName;
	}
	
	/**
	 * Writes only the select list, with the same alias and string-literal handling as
	 * formatSelect, and returns true when at least one item was written. Names are recorded as
	 * given, with no quote stripping or case change. They replace realColumnNames only when that
	 * property already exists in the context.
	 */
	private boolean formatSelectColumnList(SqlSelect select) throws FormaterException {
		boolean flag = false;
		ArrayList<String> realColumnNames = new ArrayList<String>();
		boolean hasStar = false;
		Iterator iterator = select.selectList.iterator();
		while(iterator.hasNext()){
			if(flag){
				buffer.append(", ");
			}
			
			SqlSelectItem item = (SqlSelectItem)iterator.next();
			if((item.alias != null) && (item.alias.length()!=0)){
				if((item.expr instanceof SqlCharExpr) || (item.expr instanceof SqlNCharExpr)){
					buffer.append("CAST(");
					formatExpr(item.expr);
					buffer.append(" AS VARCHAR)");
				}else{
					formatExpr(item.expr);
				}
				buffer.append(" AS ");
				buffer.append(item.alias.toLowerCase());
				
				realColumnNames.add(item.alias);
				
			}else{
				formatExpr(item.expr,false);
				realColumnNames.add(item.expr.toString());
			}
			flag = true;
		}
		
		if(formaterContext.getProperty("realColumnNames") != null){
			formaterContext.setProperty("realColumnNames", realColumnNames);
		}
		return flag;
	}

	/**
	 * Translates a function call by its upper-cased name. Each known name checks its argument
	 * count and throws FormaterException on a mismatch. Names that are not listed go to the base
	 * formeatUnkownMethodInvokeExpr. An owner expression, when present, is written first, followed
	 * by a dot.
	 */
	@Override
	protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr)
			throws FormaterException {
		if(expr.owner != null){
			formatExpr(expr.owner);
			buffer.append('.');
		}
		// Locale.ENGLISH makes the upper-casing independent of the default locale, so names
		// containing i still match the constants below on any JVM locale.
		String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
		
		if(methodNameI.compareTo("ABS") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("ABS(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("ACOS") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("ACOS(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("ASIN") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("ASIN(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("ATAN") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("ATAN(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("ATN2") == 0){
			if(expr.parameters.size() == 2){
				buffer.append("ATN2(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("CEILING") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("CEILING(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("COS") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("COS(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("EXP") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("EXP(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("FLOOR") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("FLOOR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("MOD") == 0){
			// MOD(a, b) becomes the operator form (a % b), in parentheses so that it acts as a
			// single operand inside a larger expression.
			if(expr.parameters.size() == 2){
				buffer.append("(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(" % ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("LOG") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("LOG(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("POWER") == 0){
			if(expr.parameters.size() == 2){
				buffer.append("POWER(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareTo("ROUND") == 0){
			// With two arguments, ROUND is passed through. With a third integer argument, 0 keeps
			// ROUND and any other value switches to TRUNC, so ROUND(x, 2, 1) becomes TRUNC(x, 2).
			// A third argument that is not an integer literal throws.
			if(expr.parameters.size() == 2){
				buffer.append("ROUND(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
			}else if(expr.parameters.size() == 3){
				SqlExpr thirdExpr = (SqlExpr)expr.parameters.get(2);
				if(!(thirdExpr instanceof SqlIntExpr)){
					throw new FormaterException("ERROR");
				}
				// The integer literal's text is parsed again, so text that cannot be parsed raises
				// NumberFormatException instead of FormaterException.
				int val = Integer.parseInt(((SqlIntExpr)thirdExpr).text);
				
				if(val == 0){
					buffer.append("ROUND(");
					formatExpr((SqlExpr)expr.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr)expr.parameters.get(1));
					buffer.append(")");
				}else{
					buffer.append("TRUNC(");
					formatExpr((SqlExpr)expr.parameters.get(0));
					buffer.append(", ");
					formatExpr((SqlExpr)expr.parameters.get(1));
					buffer.append(")");
				}
				
				
			}else{
				throw new FormaterException("ERROR");
			}
		}else if(methodNameI.compareToIgnoreCase("SIGN") == 0){
			if(expr.parameters.size() == 1){
				buffer.append("SIGN(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
			}else{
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
		} else if (methodNameI.compareTo("CONVERT") == 0) {
			// CONVERT needs a type identifier first and a value second. DATETIME parses the value
			// with TO_TIMESTAMP in the 'YYYY-MM-DD HH24:MI:SS' format. The four character types
			// pass the value through unchanged. Any other type throws.
			if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
				SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters
						.get(0);
				if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
					buffer.append("TO_TIMESTAMP(");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
				} else if (  identExpr.value.compareToIgnoreCase("VARCHAR") == 0
						  || identExpr.value.compareToIgnoreCase("NVARCHAR")==0
						  || identExpr.value.compareToIgnoreCase("CHAR")==0
						  ||identExpr.value.compareToIgnoreCase("NCHAR")==0) {
					formatExpr((SqlExpr) expr.parameters.get(1));
				} else {
					throw new FormaterException("TODO");
				}

			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CURDATE") == 0) {
			if (expr.parameters.size() == 0)
			{
				// Both CURDATE and CURTIME take no arguments. CURDATE gives current_date, while
				// CURTIME gives now(), which is a full timestamp rather than a time of day.
				buffer.append("current_date");
			}else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CURTIME") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("now()");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DATEADD") == 0) {
			// With two arguments, DATEADD adds seconds: DATEADD(d, 30) becomes d + 30 * interval
			// '1 second'. With three arguments (unit, amount, date), DATEADD(day, 2, d) becomes d
			// + 2 * interval '1 day'. Any other argument count appends nothing and throws nothing.
			if (expr.parameters.size() == 2) {

				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" + ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" * ").append("interval ");
				buffer.append("'1 second'");
			} else if (expr.parameters.size() == 3) {
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(" + ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" * interval '1 ");

				// The unit expression is formatted inside the quotes, so it has to render as a
				// bare unit word for the interval literal to be valid.
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append("'");
			}
		} else if (methodNameI.compareTo("DATEDIFF") == 0) {
			// The two arguments are (start, end), and the expression subtracts start from end, so
			// a later end gives a positive number of seconds.
			if (expr.parameters.size() == 2) {
				// The epoch of the difference, truncated to whole seconds.
				buffer.append("trunc(date_part('epoch',(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" - ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")))");

			} else if (expr.parameters.size() == 3) {
				// With three arguments, the form is (datepart, start, end). The datepart must be
				// an identifier and is matched against its long name and the usual abbreviations
				// after upper-casing.
				SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
				if (datepartExpr instanceof SqlIdentifierExpr) {

					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if (datepart == null || datepart.length() == 0)
						throw new FormaterException("illegal datepart.");
					datepart = datepart.toUpperCase(Locale.ENGLISH);

					if ("YEAR".equals(datepart) || "YY".equals(datepart)
							|| "YYYY".equals(datepart)) {
						// Counts whole years of age(end, start), so a gap of 23 months gives 1.
						buffer.append("date_part('year',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
						return;
					}else if ("MONTH".equals(datepart) || "MM".equals(datepart)
							|| "M".equals(datepart)) {
						// Months are the year part of age(end, start) times 12 plus its month
						// part, so an age of 1 year 3 months gives 12 + 3 = 15.
						buffer.append("(date_part('year',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))*12 ");
						buffer.append(" + date_part('month',age(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(",");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")))");
						return;

					} else if ("DAY".equals(datepart) || "DD".equals(datepart)
							|| "D".equals(datepart)) {
						// Takes the day field of end minus start, which counts whole days only, so
						// a difference of 3 days 5 hours gives 3.
						buffer.append("date_part('day',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append("))");
						return;
					} else if ("HOUR".equals(datepart)
							|| "HH".equals(datepart)) {
						// Hours, minutes and seconds divide the epoch of end minus start: 2 days
						// gives 48 hours, 2880 minutes or 172800 seconds.
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")) / 3600)");
						return;
					} else if ("MINUTE".equals(datepart)
							|| "MI".equals(datepart) || "N".equals(datepart)) {
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")) / 60)");
						return;
					} else if ("SECOND".equals(datepart)
							|| "SS".equals(datepart) || "S".equals(datepart)) {
						buffer.append("trunc(date_part('epoch',(");
						formatExpr((SqlExpr) expr.parameters.get(2));
						buffer.append(" - ");
						formatExpr((SqlExpr) expr.parameters.get(1));
						buffer.append(")))");
						return;
					}
					// A datepart identifier that matches none of the branches throws with its
					// upper-cased text. A datepart that is not an identifier throws illegal
					// datepart.
					throw new FormaterException("not support datepart:"
							+ datepart);
				}
				throw new FormaterException("illegal datepart.");

			} else {
				throw new FormaterException("ERROR");
			}

		} else if (methodNameI.compareTo("DATENAME") == 0) {
			// DATENAME returns numeric fields through DATE_PART, not names. For example,
			// DATENAME(month, d) yields the month number. The datepart is matched in the same way
			// as in DATEDIFF.
			if (expr.parameters.size() != 2) {
				throw new FormaterException("ERROR");
			}
			SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
			if (datepartExpr instanceof SqlIdentifierExpr) {
				String datepart = ((SqlIdentifierExpr) datepartExpr).value;
				if (datepart == null || datepart.length() == 0) {
					throw new FormaterException("illegal datepart.");
				}

				datepart = datepart.toUpperCase(Locale.ENGLISH);
				if ("YEAR".equals(datepart) || "YY".equals(datepart)
						|| "YYYY".equals(datepart)) {
					buffer.append("DATE_PART('year', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("MONTH".equals(datepart) || "MM".equals(datepart)
						|| "M".equals(datepart)) {
					buffer.append("DATE_PART('month', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("QUARTER".equals(datepart) || "QQ".equals(datepart)
						|| "Q".equals(datepart)) {
					buffer.append("DATE_PART('quarter', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart)
						|| "Y".equals(datepart)) {
					buffer.append("DATE_PART('doy', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("DAY".equals(datepart) || "DD".equals(datepart)
						|| "D".equals(datepart)) {
					buffer.append("DATE_PART('day', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("WEEK".equals(datepart) || "WK".equals(datepart)
						|| "WW".equals(datepart)) {
					// The week branch adds 1 to the week number, so week 5 comes back as 6. The
					// WEEK function further below does not add this 1.
					buffer.append("DATE_PART('week', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(") + 1");
					return;
				} else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
					buffer.append("DATE_PART('hour', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("MINUTE".equals(datepart) || "MI".equals(datepart)
						|| "N".equals(datepart)) {
					buffer.append("DATE_PART('minute', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				} else if ("SECOND".equals(datepart) || "SS".equals(datepart)
						|| "S".equals(datepart)) {
					buffer.append("DATE_PART('second', ");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(")");
					return;
				}
				throw new FormaterException("not support datepart:" + datepart);
			}

		} else if (methodNameI.compareTo("DAYNAME") == 0) {

			if (expr.parameters.size() == 1) {
				// TO_CHAR with the 'Day' pattern gives the day name in words.
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 'Day')");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFMONTH") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('day', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFWEEK") == 0) {

			if (expr.parameters.size() == 1) {
				// isodow numbers the weekdays from Monday as 1 to Sunday as 7.
				buffer.append("DATE_PART('isodow', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("DAYOFYEAR") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('doy', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("GETDATE") == 0) {

			if (expr.parameters.size() == 0) {
				// GETDATE and NOW both give LOCALTIMESTAMP, the current time without a time zone.
				buffer.append("LOCALTIMESTAMP");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("HOUR") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('hour', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MINUTE") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('minute', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('month', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHNAME") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_CHAR with the 'Month' pattern gives the month name in words. It is the
				// counterpart of DAYNAME.
				buffer.append("to_char(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(",'Month')");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NOW") == 0) {

			if (expr.parameters.size() == 0) {
				buffer.append("LOCALTIMESTAMP");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("QUARTER") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('quarter', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("SECOND") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('second', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("WEEK") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('week', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("YEAR") == 0) {

			if (expr.parameters.size() == 1) {
				buffer.append("DATE_PART('year', ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_DATE") == 0) {
			if (expr.parameters.size() == 1) {
				// TO_DATE casts its single argument to TIMESTAMP, so no format string is accepted.
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS TIMESTAMP)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
			if (expr.parameters.size() == 2) {
				// The arguments are swapped into a DATEDIFF(MM, second, first) call, which is
				// appended as literal text and not run back through the DATEDIFF branch of this
				// method.
				buffer.append("DATEDIFF(MM, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
			if (expr.parameters.size() == 2) {
				// The date must be an identifier or a binary expression such as a qualified
				// column, and any other kind throws. The amount is formatted inside a quoted
				// interval string, so ADD_MONTHS(d, 3) becomes d + '3 month'. The year, day, hour,
				// minute and second variants below follow the same pattern.
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" month'");
				} else {
					throw new FormaterException("ADD_MONTHS parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_YEARS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" year'");
				} else {
					throw new FormaterException("ADD_YEARS parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_DAYS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" day'");
				} else {
					throw new FormaterException("ADD_DAYS parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_HOURS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" hour'");
				} else {
					throw new FormaterException("ADD_HOURS parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" minute'");
				} else {
					throw new FormaterException("ADD_MINUTES parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
			if (expr.parameters.size() == 2) {
				if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
						|| (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					formatExpr((SqlExpr) expr.parameters.get(0));
					buffer.append(" + '");
					formatExpr((SqlExpr) expr.parameters.get(1));
					buffer.append(" second'");
				} else {
					throw new FormaterException("ADD_SECONDS parameter(0) error");
				}
				return;
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("ASCII") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("ASCII(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("CHAR") == 0) {
			if (expr.parameters.size() == 1) {
				// The one-argument CHAR function becomes CHR, which returns the character for a
				// code.
				buffer.append("CHR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} 
		else if (methodNameI.compareTo("PI") == 0) {
			if (expr.parameters.size() == 0) {
				buffer.append("PI()");
			} else {
				throw new FormaterException("ERROR");
			}
		} 
		
		else if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
			// CHARINDEX(needle, haystack) becomes POSITION(needle IN haystack). With a start
			// argument, it searches SUBSTRING(haystack from start), so the result counts from the
			// start position. For example, searching 'b' in 'abcb' from 3 gives 2.
			if (expr.parameters.size() == 2) {
				buffer.append("POSITION(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" IN ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else if (expr.parameters.size() == 3) {
				buffer.append("POSITION(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" IN ");
				buffer.append("SUBSTRING(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" from ");
				// The start argument is appended through its toString and not through formatExpr.
				buffer.append((SqlExpr) expr.parameters.get(2));
				buffer.append("))");
			} else {
				throw new FormaterException("ERROR");
			}
		}
		else if (methodNameI.compareTo("NEWID") == 0) {
			if (expr.parameters.size() == 0) {
				// Writes LOWER(NEWID()), so the generated identifier comes back as lowercase text.
				buffer.append("LOWER(NEWID())");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("NEWBOSID") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("NEWBOSID(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("Unrecognized parameters");
			}
		} else if (methodNameI.compareTo("CONCAT") == 0) {
			// Joins all the arguments with commas, so a, b, c gives CONCAT(a, b, c). A call with
			// no arguments throws with the size.
			if (expr.parameters.size() >= 1) {
				buffer.append("CONCAT(");
				int ps = expr.parameters.size() - 1;
				for (int pi = 0; pi < ps; pi++) {
					formatExpr((SqlExpr) expr.parameters.get(pi));
					buffer.append(", ");
				}
				formatExpr((SqlExpr) expr.parameters.get(expr.parameters.size() - 1));
				buffer.append(")");
			} else {
				throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
			}
		} 
		else if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
			if (expr.parameters.size() == 2) {
				// LEFT(s, n) becomes SUBSTR(s, 1, n), which takes the first n characters.
				buffer.append("SUBSTR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 1, ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		}
		else if (methodNameI.compareTo("LEN") == 0) {
			if (expr.parameters.size() == 1) {
				// LEN and LENGTH both map to CHAR_LENGTH, which counts characters rather than
				// bytes.
				buffer.append("CHAR_LENGTH(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("LENGTH") == 0) {
			if (expr.parameters.size() == 1) {
				buffer.append("CHAR_LENGTH(");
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
			if (expr.parameters.size() != 3) {
				throw new FormaterException("ERROR");
			}
			buffer.append("REPLACE(");
			formatExpr((SqlExpr) expr.parameters.get(0));
			buffer.append(", ");
			formatExpr((SqlExpr) expr.parameters.get(1));
			buffer.append(", ");
			formatExpr((SqlExpr) expr.parameters.get(2));
			buffer.append(")");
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
			if (expr.parameters.size() == 3) {
				buffer.append("SUBSTRING(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(")");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TRIM") == 0) {
			if (expr.parameters.size() == 1) {
				// TRIM becomes LTRIM(RTRIM(x)), which removes spaces from both ends.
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
			if (expr.parameters.size() == 1) {
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS VARCHAR)");
			} else if (
					expr.parameters.size() == 2 && 
					((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD") == 0
					) {
				
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD')");
			} else if (
					expr.parameters.size() == 2 && 
					((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0
					) {
				
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
			} else if (
					expr.parameters.size() == 2 && 
					((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0
					) {
				
				buffer.append("TO_CHAR(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
			} else if(expr.parameters.size() == 3 
					&& ((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("NUMBER") == 0) {
                // 参数1：number类型的字段做加减运算时传输number的值  eg:TOCHAR(fk_number, 'NUMBER', '60')
        		if (expr.parameters.get(2).getClass() == SqlCharExpr.class) {
        			// A string third argument is used directly as the TO_CHAR mask.
        			buffer.append("TO_CHAR(");
        			formatExpr((SqlExpr)expr.parameters.get(0));
        			buffer.append(", ");
        			formatExpr((SqlExpr)expr.parameters.get(2));
        			buffer.append(")");
        			
        		} else if (expr.parameters.get(2).getClass() == SqlIntExpr.class) {
            		buffer.append("Trim(TO_CHAR(");
            		formatExpr((SqlExpr)expr.parameters.get(0));
            		// The mask is a long run of 9s that ends in 0 before the decimal point D, so
            		// values below 1 keep a leading zero. One 9 is then added per decimal place,
            		// so precision 2 renders 0.5 as 0.50. Trim removes the leading padding that
            		// TO_CHAR leaves for unused digits.
            		buffer.append(", '999999999999999999999999999990D");

            		// A precision of 0 or less adds no fraction digits, so the mask ends at D.
            		int precision = ((SqlIntExpr)expr.parameters.get(2)).value;
            		for (int i=0; i < precision; i++) {
            			buffer.append("9");
            		}
            		buffer.append("'))");
        		} else {
        			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
        		}				
			}else{
				throw new FormaterException("not support function "+methodNameI);
			}
		}
		 else if (methodNameI.compareTo("ISNULL") == 0) {
			if (expr.parameters.size() == 2) {
				// ISNULL(a, b) expands to CASE WHEN a IS NULL THEN b ELSE a END. The first
				// argument is therefore written twice.
				buffer.append("CASE WHEN ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" IS NULL THEN ");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" ELSE ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" END");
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
				// TO_NUMBER casts to FLOAT, which is a floating-point type rather than an exact
				// decimal.
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS FLOAT)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
			if (expr.parameters.size() == 1) {
				// The value is cast to FLOAT first and only then to INTEGER, so text that contains
				// a fraction can still be converted.
				buffer.append("CAST(CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS FLOAT) AS INTEGER)");
			} else {
				throw new FormaterException("ERROR");
			}
		} else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0 || methodNameI.compareTo("DEC") == 0) {
			// One argument gives a plain DECIMAL. Three arguments add precision and scale, so
			// TO_DECIMAL(x, 18, 2) becomes CAST(x AS DECIMAL(18, 2)). Two arguments throw with the
			// count.
			if (expr.parameters.size() == 1) {
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS DECIMAL)");
			} else if (expr.parameters.size() == 3) {
				buffer.append("CAST(");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append(" AS DECIMAL(");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append("))");
			} else {
				throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
			}
		}else if(methodNameI.compareTo("NATIVE_TYPE") == 0){
			if(expr.parameters.size() == 1){
				// The single argument must be a string literal. Its text is mapped through the
				// nativeType of DataType.getDataType(14) and then written back as a quoted literal
				// through formatExpr.
				SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
				String type = cexpr.text;
				type = DataType.getDataType(14).nativeType(type);
				formatExpr(new SqlCharExpr(type));
			}
			else{
				throw new FormaterException("ERROR parameterNATIVE_TYPE");
			}
		} else if(methodNameI.compareTo("FIND_IN_SET")==0){
			if(expr.parameters.size() != 2){
				throw new FormaterException("Unrecognized parameters");
			}
			// The first argument is written through its toString, followed by =any(?), so the
			// caller must bind the set to that placeholder as an array. The second argument is not
			// written.
			buffer.append(expr.parameters.get(0));
			buffer.append(" =any(?) ");
		}else if(methodNameI.compareTo("NOT_FIND_IN_SET")==0){
			if(expr.parameters.size() != 2){
				throw new FormaterException("Unrecognized parameters");
			}
			// != any(?) is true when the value differs from at least one element of the bound
			// array. As with FIND_IN_SET, only the first argument is written.
			buffer.append(expr.parameters.get(0));
			buffer.append(" !=any(?) ");
		}else if(methodNameI.compareTo("ST_ASTEXT")==0){
			if(expr.parameters.size() != 1){
				throw new FormaterException("Unrecognized parameters");
			}
			// The spatial functions keep their names. ST_ASTEXT and ST_POINT write their arguments
			// through toString, ST_DISTANCE formats both of its arguments, and ST_SETSRID formats
			// the geometry but writes the SRID through toString.
			buffer.append("ST_ASTEXT");
			buffer.append("(").append(expr.parameters.get(0));
			buffer.append(")");
		}else if(methodNameI.compareTo("ST_DISTANCE")==0){
			if(expr.parameters.size() != 2){
				throw new FormaterException("Unrecognized parameters");
			}
			buffer.append("ST_DISTANCE");
			buffer.append("(");
			formatExpr((SqlExpr)expr.parameters.get(0));
			buffer.append(",");
			formatExpr((SqlExpr)expr.parameters.get(1));
			buffer.append(")");
		}else if(methodNameI.compareTo("ST_POINT")==0){
			if(expr.parameters.size() != 2){
				throw new FormaterException("Unrecognized parameters");
			}
			buffer.append("ST_POINT");
			buffer.append("(").append(expr.parameters.get(0));
			buffer.append(",").append(expr.parameters.get(1));
			buffer.append(")");
		}else if(methodNameI.compareTo("ST_SETSRID")==0){
			if(expr.parameters.size() != 2){
				throw new FormaterException("Unrecognized parameters");
			}
			buffer.append("ST_SETSRID");
			buffer.append("(");
			formatExpr((SqlExpr)expr.parameters.get(0));
			buffer.append(",").append(expr.parameters.get(1));
			buffer.append(")");
		} else {
			// Any name not matched above, in any case, is handed to the base class unchanged.
			formeatUnkownMethodInvokeExpr(expr);
		}

	}

	/**
	 * Writes a binary expression, where appendBrace asks for surrounding parentheses. IS and IS
	 * NOT always get parentheses. Dot, ESCAPE, equality and AS never do. Addition honours
	 * appendBrace but flattens nested additions. Every other operator goes through the switch and
	 * honours appendBrace.
	 */
	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr,boolean appendBrace)
			throws FormaterException {
		
		// 13: IS NULL, 41: IS NOT NULL
		if(expr.operator==SqlBinaryOpExpr.Is){
			// Only the left operand is written, because the operator itself supplies NULL. The
			// parentheses are added no matter what appendBrace says.
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NULL)");
			return;
		}else if(expr.operator==SqlBinaryOpExpr.IsNot){
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NOT NULL)");
			return;
		}
		
		// 20: qualified name (owner.member)
		if(expr.operator == SqlBinaryOpExpr.Dot){
			formatExpr(expr.left);
			buffer.append(".");
			formatExpr(expr.right);
			return ;
		}
		
		// 43: ESCAPE
		if(expr.operator == SqlBinaryOpExpr.Escape){
			// Both operands are formatted without parentheses, so a LIKE on the left comes out as
			// a LIKE b ESCAPE c rather than (a LIKE b) ESCAPE c.
			formatExpr(expr.left,false);
			buffer.append(" ESCAPE ");
			formatExpr(expr.right,false);
			return ;
		}
		
		// 10: equality
		if(expr.operator == SqlBinaryOpExpr.Equality){
			formatExpr(expr.left);
			buffer.append(" = ");
			// When the left side is a metadata column token and the right side is a string
			// literal, the literal is lowercased and any constraint-type token in it is mapped by
			// formatChar(expr, true). The same token set is handled in formatInListExpr.
			if((expr.right instanceof SqlCharExpr) && (expr.left instanceof SqlIdentifierExpr)){
				String ident = ((SqlIdentifierExpr)expr.left).value.toUpperCase(Locale.ENGLISH);
				if((Token.KSQL_COL_NAME.value.equals(ident))
						|| (Token.KSQL_COL_DEFAULT.value.equals(ident))
						|| (Token.KSQL_COL_TABNAME.value.equals(ident))
						|| (Token.INDNAME.value.equals(ident))
						|| (Token.TABNAME.value.equals(ident))
						|| (Token.KSQL_CONS_NAME.value.equals(ident))
						|| (Token.KSQL_CONS_TABNAME.value.equals(ident))
						|| (Token.KSQL_CONS_TYPE.value.equals(ident))
						){
					formatChar((SqlCharExpr)expr.right,true);
				}else{
					formatExpr(expr.right);
				}
				
			}else{
				formatExpr(expr.right);
			}
			return ;
		}
		
		// 0: addition
		if(expr.operator == SqlBinaryOpExpr.Add){
			if(appendBrace){
				buffer.append("(");
			}
			// Nested additions are formatted with appendBrace false, so (a + b) + c comes out as
			// (a + b + c) when the outer call asks for parentheses. Other nested operators go
			// through formatExpr unchanged.
			if(expr.left instanceof SqlBinaryOpExpr){
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr)expr.left;
				if(binaryOpLeft.operator == SqlBinaryOpExpr.Add){
					formatExpr(binaryOpLeft,false);
				}else{
					formatExpr(binaryOpLeft);
				}
			}else{
				formatExpr(expr.left);
			}
			buffer.append(" + ");
			if(expr.right instanceof SqlBinaryOpExpr){
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr)expr.right;
				if(binaryOpRight.operator == SqlBinaryOpExpr.Add){
					formatExpr(binaryOpRight,false);
				}else{
					formatExpr(binaryOpRight);
				}
			}else{
				formatExpr(expr.right);
			}
			if(appendBrace){
				buffer.append(")");
			}
			return ;
		}
		
		// 1: alias
		if(expr.operator == SqlBinaryOpExpr.As){
			formatExpr(expr.left);
			buffer.append(" AS ");
			// An identifier or string-literal alias is written bare and lowercased, so 'Total'
			// becomes total with no quotes. Any other alias expression is formatted normally.
			if(expr.right instanceof SqlIdentifierExpr){
				String alias = ((SqlIdentifierExpr)expr.right).value.toLowerCase();
				buffer.append(alias);
			}else if(expr.right instanceof SqlCharExpr){
				String alias = ((SqlCharExpr)expr.right).text.toLowerCase();
				buffer.append(alias);
			}else if(expr.right instanceof SqlNCharExpr){
				String alias = ((SqlNCharExpr)expr.right).text.toLowerCase();
				buffer.append(alias);
			}else{
				formatExpr(expr.right);
			}
			
			return ;
		}
		
		// For all the remaining operators the form is left op right, optionally in parentheses.
		if(appendBrace){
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
		// Bitwise operators and Modulus throw, while Mod writes %.
		case SqlBinaryOpExpr.BitwiseAnd:
			throw new FormaterException("not support");
		case SqlBinaryOpExpr.BitwiseOr:
			throw new FormaterException("not support");
		case SqlBinaryOpExpr.BitwiseXor:
			throw new FormaterException("not support");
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
			throw new FormaterException("not support");
		// The case-insensitive ILike and NotILike are written as plain LIKE and NOT LIKE.
		case SqlBinaryOpExpr.Like:
		case SqlBinaryOpExpr.ILike:
			buffer.append(" LIKE ");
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
			buffer.append(" || ");
			break;
		case 44:
			buffer.append(" LIKE ");
			break;
		default:
			throw new FormaterException("not support");
		}

		formatExpr(expr.right);
		
		if(appendBrace){
			buffer.append(")");
		}
	}

	/**
	 * Validates the statement through the base class first, so an invalid statement appends
	 * nothing. It then writes CREATE [TEMPORARY] TABLE name (columns, constraints), with an ON
	 * COMMIT clause for temporary tables.
	 */
	@Override
	protected void formatCreateTableStmt(SqlCreateTableStmt stmt)
			throws FormaterException {
		Iterator iterator;
		validateCreateTableStmt(stmt);
		
		buffer.append("CREATE");

		
		
		int temporary_table_type = 0;
		// UUTN decides whether the name marks a global or a local temporary table. The marker
		// prefix is cut off (two characters for global, one for local) by assigning to stmt.name.
		// The statement object therefore keeps the shortened name after formatting, and formatting
		// it again would not see the prefix.
		if(UUTN.isGlobalTempTable(stmt.name)){
			buffer.append(" TEMPORARY");
			stmt.name = stmt.name.substring(2);
			temporary_table_type = 1;
		}else if (UUTN.isTempTable(stmt.name)) {
			buffer.append(" TEMPORARY");
			stmt.name = stmt.name.substring(1);
			temporary_table_type = 2;
		}
		
		buffer.append(" TABLE ");
		buffer.append(stmt.name);
		
		buffer.append(" (");
		
		boolean flag = false;
		
		iterator = stmt.columnList.iterator();
		while(iterator.hasNext()){
			if(flag ){
				buffer.append(", ");
			}
			
			SqlColumnDef column = (SqlColumnDef)iterator.next();
			formatColumnDef(column);
			
			flag = true;
		}
		
		// Every constraint is written with a leading comma, so this relies on at least one column
		// having been written before it.
		formatTableConstraintList(stmt.constraintList);
		
		buffer.append(")");
		// Type 1 (the global prefix) empties the table at each commit, type 2 keeps its rows for
		// the session, and type 0 writes no ON COMMIT clause.
		if (temporary_table_type == 1) {
			// 事务级
			buffer.append(" ON COMMIT DELETE ROWS ");
			
		} else if (temporary_table_type == 2) {
			// 会话级 
			buffer.append(" ON COMMIT PRESERVE ROWS ");
		}
	}

	/**
	 * Writes FROM sources recursively: plain tables, joins, and subqueries in parentheses. A null
	 * source writes nothing.
	 */
	@Override
	protected void formatTableSource(SqlTableSourceBase tableSource)
			throws FormaterException {
		if(tableSource==null){
			return ;
		}
		
		if(tableSource instanceof SqlTableSource){
			SqlTableSource simpleTableSource = (SqlTableSource)tableSource;
		
			// Metadata tokens are replaced by catalog views. USERTABLES and USERCOLUMNS map to
			// information_schema, SYSINDEXES to pg_indexes, and SYSCONSTRAINTS to
			// information_schema.table_constraints. Other table names and all aliases are
			// lowercased. formatIdentifierExpr looks for the pg_indexes text in the buffer.
			if(simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				buffer.append("information_schema.tables");
			}else if(simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				buffer.append("information_schema.columns");
			}else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
				buffer.append("pg_indexes");
            }else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("information_schema.table_constraints");
            }else{
            	buffer.append(simpleTableSource.name.toLowerCase());
            }
    		if(simpleTableSource.alias != null && simpleTableSource.alias.length() != 0){
    			buffer.append(" ");
    			buffer.append(simpleTableSource.alias.toLowerCase());
    		}
		}else if(tableSource instanceof SqlJoinedTableSource){
			SqlJoinedTableSource joinedTable =(SqlJoinedTableSource)tableSource;
			
			// The left source, the join keyword and the right source are written in that order. ON
			// is added only when a condition exists, so a comma join with no condition gets none.
			// Unknown join types throw.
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
				throw new FormaterException("error");
			}
			
			formatTableSource(joinedTable.right);
			if(joinedTable.condition != null){
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
			
		}else if(tableSource instanceof SqlSubQueryTableSource){
			// A derived table is written in parentheses, and its alias is lowercased when present.
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource)tableSource;
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if(tableSource.alias != null){
				buffer.append(" ");
				buffer.append(tableSource.alias.toLowerCase());
			}
		} else {
			throw new FormaterException("TODO");
		}
	}

	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr)
			throws FormaterException {
		// Prior identifiers always throw in this dialect.
		throw new FormaterException("Not Support. PriorIdentifierExpr");
	}

	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt)
			throws FormaterException {
		// The index columns come from order-by items, but only their expressions are written, so
		// ASC or DESC is dropped. The index and table names are written as given.
		if(stmt.isUnique){
			buffer.append("CREATE UNIQUE INDEX ");
		}else{
			buffer.append("CREATE INDEX ");
		}
		buffer.append(stmt.indexName);
		buffer.append(" ON ");
		buffer.append(stmt.tableName);
		buffer.append(" (");
		
		boolean flag = false;
		Iterator iterator = stmt.itemList.iterator();
		while(iterator.hasNext()){
			if(flag){
				buffer.append(", ");
			}
			
			SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
			formatExpr(orderByIterm.expr);
			flag = true;
		}
		buffer.append(")");
	}
	
	@Override
	protected void formatChar(SqlCharExpr expr){
		// The single-argument form keeps the literal's case.
		formatChar(expr,false);
	}
	
	/**
	 * Writes a single-quoted literal, lowercased first when toLower is set. Text that matches one
	 * of the constraint-type tokens KSQL_CT_P, KSQL_CT_F, KSQL_CT_U or KSQL_CT_C, in any case, is
	 * replaced by P, R, U or C.
	 */
	private void formatChar(SqlCharExpr expr,boolean toLower) {
		String text;
		if(toLower){
			text = expr.text.toLowerCase();
		}else{
			text = expr.text;
		}
		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
			text = "P";
		} else if(text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
			text = "R";
		} else if(text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
			text = "U";
		} else if(text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
			text = "C";
		}
		buffer.append("'");
		buffer.append(text);
		buffer.append("'");
	}
	
	/**
	 * Replaces KSQL metadata column tokens with catalog column names. TABNAME becomes tablename if
	 * pg_indexes appears anywhere in the text written so far, and table_name otherwise, so the
	 * result depends on what has already been written.
	 */
	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr)expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
			ident = "column_name";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
			ident = "table_name";
		} else if(ident.equalsIgnoreCase(Token.INDNAME.value)) {
			ident = "indexname";
		} else if(ident.equalsIgnoreCase(Token.TABNAME.value)) {
			if(buffer.toString().toLowerCase().contains("pg_indexes")) {
				ident = "tablename";
			}else {
				ident = "table_name";
			}
		} else if(ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
			ident = "constraint_name";
		} else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
			ident = "table_name";
		} else if(ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
			ident = "data_default";
		} else if(ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "nullable";
		} else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			ident = "constraint_type";
		}
		// An identifier that starts with a double quote is lowercased with its quotes kept.
		// KSQL_SEQ is replaced by the identity text from formatIdentity. Everything else is
		// written as is.
		if (!ident.isEmpty() && ident.startsWith("\"")) {
			buffer.append(ident.toLowerCase());
		}else if(ident.equalsIgnoreCase("KSQL_SEQ")){
			formatIdentity(expr);
		} else {
			buffer.append(ident);
		}

	}
	
	/**
	 * Writes INSERT INTO table, an optional column list, and then either VALUES (...) or the
	 * subquery when there are no values. Column entries can be identifiers or plain strings, and
	 * anything else throws. A KSQL_SEQ identifier is left out of the column list.
	 */
	@Override
	public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		
		buffer.append("INSERT INTO ");
		
		SqlInsert insert = stmt.insert;
		String  tableName = formatTableName(insert.tableName);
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
						buffer.append(identExpr.value);	
					}
				} else if(colItem instanceof String) {
					if (flag) {
						buffer.append(", ");
					}				
					buffer.append((String)colItem);	
				} else {
					throw new FormaterException("unexpect expression: '"+colItem+"'");
				}
				// The flag turns true only after a column has actually been written, and hasRowNum
				// is reset so that each item is judged on its own. For example, a, KSQL_SEQ, b
				// gives (a, b), and KSQL_SEQ, a gives (a).
				flag = hasRowNum == false ? true : flag;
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
			// With no values, the subquery follows the column list, giving INSERT INTO t (a, b)
			// SELECT ....
			buffer.append(" ");
			formatSelectBase(stmt.insert.subQuery);
		}
	}

	/**
	 * Writes UPDATE table [alias] SET items [WHERE cond]. The table and alias names are written as
	 * given. A FROM-style table source throws, but only after SET has been written.
	 */
	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		
		buffer.append("UPDATE ");
		buffer.append(update.updateTable.name);
		if(update.updateTable.alias != null){
			buffer.append(" ");
			buffer.append(update.updateTable.alias);
		}
		buffer.append(" SET ");
		boolean flag = false; 
		Iterator iterator = update.updateList.iterator();
		while (iterator.hasNext()) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
			if (flag) {
				buffer.append(", ");
			}
			formateUpdateItem(abstract_item);
			flag = true;
		}

		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}
		
		boolean whereFlag = false;
		if (update.condition != null) {
			whereFlag = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}
		// Unless the NOT_GEN_EXISTS hint is present, each subquery set item adds EXISTS
		// (subquery), joined with AND or opening WHERE. The update is then limited to rows for
		// which that subquery returns a row.
		if(! KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
			iterator = update.updateList.iterator();
			while (iterator.hasNext()) {
				AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
				if(abstract_item instanceof SubQueryUpdateItem) {
					if(whereFlag) {
						buffer.append(" AND ");
					}else {
						buffer.append(" WHERE ");
						whereFlag = true;
					}
					buffer.append("EXISTS (");
					formatSelectBase(((SubQueryUpdateItem)abstract_item).subQuery );
					buffer.append(")");
				}
			}			
		}
	}

	/**
	 * Only binary expressions are rewritten; any other expression is returned unchanged.
	 */
	private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
		if (expr instanceof SqlBinaryOpExpr) {
			expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
		}
		return expr;
	}

	private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {

		// A Dot node with identifiers on both sides is looked up in the map by its lowercased
		// alias.column key, so T.FName is looked up as t.fname. A match replaces the node, and a
		// miss keeps it. Other binary nodes have both children replaced in place, so the input
		// tree is changed.
		if (expr.left instanceof SqlIdentifierExpr
				&& expr.right instanceof SqlIdentifierExpr
				&& expr.operator == SqlBinaryOpExpr.Dot) {
			SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
			SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
			String name = leftIdentExpr.value.toLowerCase() + "." + rightIdentExpr.value.toLowerCase();

			SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
			if (literalExpr != null) {
				return literalExpr;
			}
		} else {
			expr.left = replaceLiteral(expr.left, literalMap);
			expr.right = replaceLiteral(expr.right, literalMap);
		}
		return expr;
	}

	/**
	 * DELETE takes one of three shapes. A named table with extra sources becomes DELETE FROM t
	 * using sources WHERE cond. A named table alone goes through formatTableName. With no table
	 * name, the table source is rendered by FormatDeleteUsing.
	 */
	@Override
	protected void formatDeleteStmt(final SqlDeleteStmt stmt)
			throws FormaterException {
		SqlDelete delete = stmt.delete;
		
		buffer.append("DELETE ");
		
		if (delete.tableName != null && delete.tableName.length() > 0) {
			// The delete condition follows the using clause in its own WHERE clause.
			if (delete.tableSource != null) {
				// 存在类似这样的情况：delete form sfsjv   left join sfsjv_rel b on sfsjv.fid=b.fk_baseobjectid
				buffer.append(" FROM ");
				// In the using form, the table name is written raw rather than through
				// formatTableName.
				buffer.append(delete.tableName);
				buffer.append(" using ");
				formatTableSource(delete.tableSource);
				if (delete.condition != null) {
					buffer.append(" WHERE ");
					formatExpr(delete.condition);
				}
			} else {
				buffer.append("FROM ");
				buffer.append(formatTableName(delete.tableName));
				if (delete.condition != null) {
					buffer.append(" WHERE ");
					formatExpr(delete.condition);
				}

			}
		} else {
			buffer.append("FROM ");
			if (delete.tableSource != null) {
				// An inner join has already turned its join condition into WHERE inside
				// FormatDeleteUsing, so the delete condition is joined with AND. The exact class
				// comparison sends subclasses of the joined source to the other branch.
				if(delete.tableSource.getClass() == SqlJoinedTableSource.class) {
					FormatDeleteUsing(delete.tableSource);
					if (delete.condition != null) {
						buffer.append(" AND ");
						formatExpr(delete.condition);
					}
					
				}else {
					FormatDeleteUsing(delete.tableSource);
					if(delete.condition != null) {
						buffer.append(" WHERE ");
						formatExpr(delete.condition);
					}
				}
			}
		}
	}

	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		// These procedural statements have no rendering in this dialect, and each one throws
		// FormaterException.
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt)
			throws FormaterException {
		throw new FormaterException("TODO");
	}
	
	/**
	 * IF is wrapped in an anonymous DO $do$ block so it can run as a single statement. Each branch
	 * statement is followed by a semicolon and a newline. A null or empty false list writes no
	 * ELSE. For example, IF c THEN s1 ELSE s2 ends with END IF; END $do$;.
	 */
	@Override
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		
		buffer.append("DO $do$ BEGIN ");
		
		buffer.append("IF ");
		formatExpr(stmt.condition);
		buffer.append(" THEN\n");
		for(int i=0; i < stmt.trueStmtList.size(); ++i) {
			SqlStmt itemStmt =  (SqlStmt)stmt.trueStmtList.get(i);
			formatStmt(itemStmt);
			buffer.append(";\n");
		}
		if((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
			buffer.append("ELSE\n");
			for(int i=0; i < stmt.falseStmtList.size(); ++i) {
				SqlStmt itemStmt =  (SqlStmt)stmt.falseStmtList.get(i);
				formatStmt(itemStmt);
				buffer.append(";\n");
			}
		}
		
		buffer.append("END IF; END $do$;");
	}
	
	@Override
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}
	
	@Override
	protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
			throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt)
			throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}
	
	@Override
	protected void formatContinueStmt(SqlContinueStmt stmt)
			throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}

	@Override
	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		throw new FormaterException("TODO");
	}
	
	/**
	 * Writes ", " before every constraint, so this must follow at least one column inside CREATE
	 * TABLE. Being final, subclasses keep this separator rule.
	 */
	protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		while (constraintIterator.hasNext()) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();

			buffer.append(", ");
			formatTableConstraint(constraint);
		}
		
	}
	
	protected void formatTableConstraint(SqlTableConstraint constraint)
			throws FormaterException {
		// The name check runs even for unnamed constraints, and CONSTRAINT name is written only
		// when a name exists. Primary key, unique, foreign key and check each write their own
		// column list or expression. Any other kind throws.
		validConstraintName(constraint.name);
		if((constraint.name != null) && (constraint.name.length()!=0)) {
			buffer.append("CONSTRAINT ");
			buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			buffer.append(" PRIMARY KEY (");

			boolean flag = false;
			Iterator iterator = primaryKey.columnList.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}

			buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			if (unique.clustered) {
				// A clustered unique constraint writes UNIQUE CLUSTERED followed by the column
				// list.
				buffer.append(" UNIQUE CLUSTERED (");
			} else {
				buffer.append(" UNIQUE (");
			}

			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}

			buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			buffer.append(" FOREIGN KEY (");

			boolean flag = false;
			Iterator iterator = foreignKey.columnList.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				buffer.append(columnName);

				flag = true;
			}

			buffer.append(")");
			buffer.append(" REFERENCES ");
			buffer.append(foreignKey.refTableName);
			buffer.append(" (");

			flag = false;
			iterator = foreignKey.refColumnList.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", ");
				}

				String refColumnName = (String) iterator.next();
				buffer.append(refColumnName);

				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableCheck) {
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			// The check expression is formatted with appendBrace false, so the CHECK parentheses
			// are the only outer ones.
			formatExpr(check.expr,false);
			buffer.append(")");
		} else {
			throw new FormaterException("TODO");
		}

	}
	@Override
	protected void formatIdentity(SqlExpr stmt) {
		// KSQL_SEQ identifiers are written as Serial, with surrounding spaces.
		buffer.append(" Serial ");
	}

	protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt,SqlColumnDef column)
			throws FormaterException {
		// For NOT NULL, this appends a second statement: ;ALTER TABLE t ALTER COLUMN c set NOT
		// NULL. It is skipped whenever " INTEGER" already appears anywhere in the buffer, for
		// example when the type just written was INTEGER.
		if ((column.allowNull!=null)&&(column.allowNull == Boolean.FALSE)) {
			if (buffer.indexOf(" INTEGER") < 0) {
				buffer.append(";ALTER TABLE ").append(stmt.tableName.toLowerCase())
						.append(" ALTER COLUMN ");
				buffer.append(column.name.toLowerCase());
				buffer.append(" set NOT NULL");
			}
		}
	}

	/**
	 * Works like formatColumnDef, but writes "name type T" for ALTER COLUMN and leaves nullability
	 * to formatColumnDefForAlterColumnNotNull.
	 */
	protected void formatColumnDefForAlterColumn(SqlColumnDef column)
			throws FormaterException {
		if(column.name==null){
			throw new FormaterException("column name is null");
		}
		
		if(this.max_length_of_constraint_name!=-1){
			if((column.name!=null) && (column.name.length()>this.max_length_of_constraint_name)){
				throw new FormaterException("column name greate than "+this.max_length_of_column_name+", column name is '"+column.name+"'");
			}
		}
		buffer.append(column.name.toLowerCase());
		buffer.append(" type ");
		addColumnDataType(column);

		if(column.defaultValueExpr != null){
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}


		if((column.containtName != null) && (column.containtName.length() != 0)){
			validConstraintName(column.containtName);
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}
		if(column.isPrimaryKey){
			buffer.append(" PRIMARY KEY");
		}
		
		if(column.isUnique){
			buffer.append(" UNIQUE");
		}
		
		if(column.checkExpr != null) {
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	/**
	 * Maps a declared type name, case-insensitively and including common aliases, to the target
	 * type with its length, precision or scale. For example, VARCHAR2 with length 50 gives
	 * CHARACTER VARYING (50), and DECIMAL with 18 and 2 gives NUMERIC (18, 2). Unknown names throw
	 * and report the column.
	 */
	private void addColumnDataType(SqlColumnDef column)
			throws FormaterException {
		if (column.dataType.equalsIgnoreCase("BIGINT")  || column.dataType.equalsIgnoreCase("INT8")) {
			buffer.append("BIGINT");
		} else if (column.dataType.equalsIgnoreCase("BIGSERIAL") || column.dataType.equalsIgnoreCase("SERIAL8")) {
			buffer.append("BIGSERIAL");
		} else if (column.dataType.equalsIgnoreCase("BIT")) {
			buffer.append("BIT (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BIT VARYING") || column.dataType.equalsIgnoreCase("VARBIT")) {
			buffer.append("BIT VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BOOLEAN") || column.dataType.equalsIgnoreCase("BOOL")) {
			buffer.append("BOOLEAN");
		} else if (column.dataType.equalsIgnoreCase("BOX")) {
			buffer.append("BOX");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("BYTEA");
		} else if (column.dataType.equalsIgnoreCase("CHARACTER") || column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHARACTER (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CHARACTER VARYING") || column.dataType.equalsIgnoreCase("VARCHAR") || column.dataType.equalsIgnoreCase("VARCHAR2")) {
			buffer.append("CHARACTER VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CIDR")) {
			buffer.append("CIDR");
		} else if (column.dataType.equalsIgnoreCase("CIRCLE")) {
			buffer.append("CIRCLE");
		} else if (column.dataType.equalsIgnoreCase("DATE")) {
			buffer.append("DATE");
		} else if (column.dataType.equalsIgnoreCase("DOUBLE PRECISION")) {
			buffer.append("DOUBLE PRECISION");
		} else if (column.dataType.equalsIgnoreCase("INET")) {
			buffer.append("INET");
		} else if (column.dataType.equalsIgnoreCase("INTEGER") || column.dataType.equalsIgnoreCase("INT") || column.dataType.equalsIgnoreCase("INT4")) {
			// An INT column with autoIncrement becomes SERIAL rather than INTEGER.
			if(column.autoIncrement) {
				buffer.append("SERIAL");
			}else {
				buffer.append("INTEGER");
			}
			
		} else if (column.dataType.equalsIgnoreCase("INTERVAL")) {
			buffer.append("INTERVAL (");
			buffer.append(column.precision);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("LINE")) {
			buffer.append("LINE");
		} else if (column.dataType.equalsIgnoreCase("LSEG")) {
			buffer.append("LSEG");
		} else if (column.dataType.equalsIgnoreCase("MACADDR")) {
			buffer.append("MACADDR");
		} else if (column.dataType.equalsIgnoreCase("MONEY")) {
			buffer.append("MONEY");
		} else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
			buffer.append("NUMERIC (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("PATH")) {
			buffer.append("PATH");
		} else if (column.dataType.equalsIgnoreCase("POINT")) {
			buffer.append("POINT");
		} else if (column.dataType.equalsIgnoreCase("POLYGON")) {
			buffer.append("POLYGON");
		} else if (column.dataType.equalsIgnoreCase("REAL") || column.dataType.equalsIgnoreCase("FLOAT4")) {
			buffer.append("REAL");
		} else if (column.dataType.equalsIgnoreCase("SMALLINT") || column.dataType.equalsIgnoreCase("INT2")) {
			buffer.append("SMALLINT");
		} else if (column.dataType.equalsIgnoreCase("SERIAL") || column.dataType.equalsIgnoreCase("SERIAL4")) {
			buffer.append("SERIAL");
		} else if (column.dataType.equalsIgnoreCase("TEXT")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("TIME") || column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE")) {
			// A precision of -1 means unspecified and gives the bare form. Otherwise the precision
			// is written, so TIMESTAMP with precision 3 gives TIMESTAMP (3) WITHOUT TIME ZONE.
			if (column.precision == -1) {
				buffer.append("TIME WITHOUT TIME ZONE");
			} else {
				buffer.append("TIME (");
				buffer.append(column.precision);
				buffer.append(") WITHOUT TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMETZ") || column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIME WITH TIME ZONE");
			} else {
				buffer.append("TIME (");
				buffer.append(column.precision);
				buffer.append(") WITH TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMESTAMP") || column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIMESTAMP WITHOUT TIME ZONE");
			} else {
				buffer.append("TIMESTAMP (");
				buffer.append(column.precision);
				buffer.append(") WITHOUT TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("TIMESTAMPZ") || column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
			if (column.precision == -1) {
				buffer.append("TIMESTAMP WITH TIME ZONE");
			} else {
				buffer.append("TIMESTAMP (");
				buffer.append(column.precision);
				buffer.append(") WITH TIME ZONE");
			}
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			// BLOB and BINARY map to BYTEA, CLOB and NCLOB map to TEXT, and DATETIME becomes a
			// timestamp without a time zone.
			buffer.append("BYTEA");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("DATETIME")) {
			buffer.append("TIMESTAMP WITHOUT TIME ZONE");
		} else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("NUMERIC (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			// NCHAR maps to CHARACTER, NVARCHAR maps to VARCHAR, and VARBINARY maps to BIT
			// VARYING, each keeping its length.
			buffer.append("CHARACTER (");
			buffer.append(column.length);
			buffer.append(")");
		}
		else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("TEXT");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR") || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("BIT VARYING (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
			buffer.append("xml");
		} else if (column.dataType.equalsIgnoreCase("GEOMETRY") || column.dataType.equalsIgnoreCase("GEOGRAPHY")) {
            // Spatial types are written with the case the caller gave.
            buffer.append(column.dataType);
        }
		else {
			throw new FormaterException(
					"not support datatype, column name is '" + column.name
					+ "' datatype is '" + column.dataType + "'");
		}
	}

	/**
	 * Translates Y or N, in any case, on the right side into 'YES' or 'NO', the values used by
	 * information_schema's is_nullable. The right operand must be a string literal, and anything
	 * else throws NotSupportedException.
	 */
	protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
		SqlCharExpr charExpr = (SqlCharExpr)expr.right;
		if (charExpr.text.equalsIgnoreCase("Y")) {
			buffer.append("'YES'");
		} else if(charExpr.text.equalsIgnoreCase("N")) {
			buffer.append("'NO'");
		}else {
			throw new NotSupportedException("unexpected expression: " + expr.toString());
		}
	}
	
	/**
	 * Renders the source of a DELETE that names no table. A null source writes nothing. Classes
	 * are compared exactly, so subclasses of these sources throw.
	 */
	private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException{
		if (tableSource == null) {
			return;
		}

		if (tableSource.getClass() == SqlTableSource.class) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			
			String sAlias = "";
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				// Metadata tokens become inline subqueries that expose KSQL-style columns. For
				// example, table_xtype is 'U' for base tables and 'V' otherwise, data_length is
				// always 0, and indexes are limited to the public namespace.
				buffer.append("(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' end table_xtype from information_schema.tables)");
				sAlias=" AS KSQL_USERTABLES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				buffer.append("(SELECT table_name, column_name, ordinal_position AS column_id, data_type, 0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
				sAlias=" AS KSQL_USERCOLUMNS";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
				buffer.append("(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and n.nspname = 'public')");
				sAlias=" AS KSQL_INDEXES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				buffer.append("(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID FROM information_schema.table_constraints)");
				sAlias=" AS KSQL_CONSTRAINTS";
			} else {
				String name = simpleTableSource.name.toLowerCase();
				buffer.append(name);
			}
			// A given alias is lowercased. Without one, a metadata source gets its default alias,
			// such as KSQL_USERTABLES, and a plain table gets no alias.
			if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias.toLowerCase());
			}else {
				buffer.append(sAlias);
			}
		} else if (tableSource.getClass() == SqlJoinedTableSource.class) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			// Only an inner join is accepted: the left source, then using, then the right source,
			// with the join condition written as WHERE. Other join types throw.
			formatTableSource(joinedTable.left);

			switch (joinedTable.joinType) {
			case SqlJoinedTableSource.InnerJoin:
				// inner join
				buffer.append(" using ");
				formatTableSource(joinedTable.right);
				
				if (joinedTable.condition != null) {
					buffer.append(" where ");
					formatExpr(joinedTable.condition);
				}
				
				break;
			default:
				throw new FormaterException("error");
			}
		} else if (tableSource.getClass() == SqlSubQueryTableSource.class) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if ((tableSource.alias != null)) {
				buffer.append(" ");
				buffer.append(tableSource.alias.toLowerCase());
			}
		} else {
			throw new FormaterException("TODO");
		}
	}
	
	/**
	 * Writes expr [NOT] IN (items). When expr is a metadata column token, string items are
	 * lowercased and mapped the same way as equality comparisons. An empty target list writes IN
	 * ().
	 */
	@Override
	protected void formatInListExpr(SqlInListExpr expr)
	throws FormaterException {
		formatExpr(expr.expr);
		if (expr.not) {
			buffer.append(" NOT IN (");
		} else {
			buffer.append(" IN (");
		}
		Iterator iterator = expr.targetList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", ");
			}
			SqlExpr exprItem = (SqlExpr) iterator.next();
			if((expr.expr instanceof SqlIdentifierExpr)) {
				String ident = ((SqlIdentifierExpr)expr.expr).value.toUpperCase(Locale.ENGLISH);
				if(((Token.KSQL_COL_NAME.value.equals(ident))
							|| (Token.KSQL_COL_DEFAULT.value.equals(ident))
							|| (Token.KSQL_COL_TABNAME.value.equals(ident))
							|| (Token.INDNAME.value.equals(ident))
							|| (Token.TABNAME.value.equals(ident))
							|| (Token.KSQL_CONS_NAME.value.equals(ident))
							|| (Token.KSQL_CONS_TABNAME.value.equals(ident))
							|| (Token.KSQL_CONS_TYPE.value.equals(ident)))
						
						&& (exprItem instanceof SqlCharExpr)){
					
					formatChar((SqlCharExpr)exprItem,true);
				}else{
					formatExpr(exprItem);
				}
			}else {
				formatExpr(exprItem);
			}
			flag = true;
		}
		buffer.append(")");
	}
}

/*
 * Turns parsed KSQL statement trees into Microsoft T-SQL text, appending to the `buffer` inherited
 * from SQLFormater. Statement writers such as formatSelect, formatUpdateStmt and
 * formatAlterTableStmt walk the DOM and pass each expression to formatExpr, which dispatches on
 * its type code, while formatTableSource writes FROM items. KSQL pseudo system tables and their
 * column identifiers become sysobjects, syscolumns, sysindexes and sysconstraints joins, column
 * names and WHERE filters that rely on each other's fixed aliases. Some methods swap `buffer` to
 * capture fragments, LIKE and ESCAPE pass flags through `context` and `formaterContext`, and
 * several writers change the DOM as they go, so call order matters.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlColumnDef;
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
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.JavaObjectValueExpr;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlEmptyExpr;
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
import kd.bos.ksql.dom.expr.SqlXinListExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * 微软T-SQL语句的格式转换器
 * 
 * <p>
 * 包含了对一些KSQL特有的标识符及系统表（如user_tables、user_columns等）的特殊处理，
 * 将其转换为对T-SQL系统表的查询。
 * </p>
 */
public abstract class TSQLFormater extends SQLFormater {
	/**
	 * Both constructors only forward a builder (here null) to SQLFormater; the writers below
	 * append to the inherited `buffer`.
	 */
	public TSQLFormater() {
		super(null);
	}

	public TSQLFormater(StringBuilder buffer) {
		super(buffer);
	}

	/**
	 * Writes a procedure call as EXEC, the name, then the arguments, each through formatExpr and
	 * separated by commas: parameters a and 1 give 'EXEC P a, 1'. An empty parameter list leaves
	 * just 'EXEC P' with no trailing space.
	 */
	protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException{
		buffer.append("EXEC ");
		buffer.append(stmt.processName);
		if (stmt.paramList.size() != 0) {
			buffer.append(" ");
			// flag turns true after the first argument, so a comma goes before every later
			// argument and never before the first.
			boolean flag = false;
			Iterator iter = stmt.paramList.iterator();
			while (iter.hasNext()) {
				if (flag)
					buffer.append(", ");
				SqlExpr expr = (SqlExpr) iter.next();
				this.formatExpr(expr);
				flag = true;
			}
		}
	}
	/**
	 * Writes one SET assignment outside formatUpdateStmt. A plain item becomes 'col = expr'; a
	 * subquery item becomes 'col = (subquery)', which can carry only one column, hence the size
	 * check. Any other item kind throws FormaterException.
	 */
	protected void formateUpdateItem(AbstractUpdateItem abstract_item) throws FormaterException{
		if (abstract_item instanceof SqlUpdateItem) {
			SqlUpdateItem item = (SqlUpdateItem) abstract_item;
			buffer.append(formatColumnName(item.name));
			buffer.append(" = ");
			this.formatExpr(item.expr);
		} else if (abstract_item instanceof SubQueryUpdateItem) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;
			if (queryItem.columnList.size() != 1)
				throw new FormaterException("unexpect column list size: '"
						+ queryItem.columnList.size() + "'");
			String column = (String) queryItem.columnList.get(0);
			buffer.append(formatColumnName(column));
			buffer.append(" = (");
			this.formatSelectBase(queryItem.subQuery);
			buffer.append(")");
		} else
			throw new FormaterException("unexpect update item: '"
					+ abstract_item + "'");
	}

	/**
	 * Builds an UPDATE ... SET ... FROM ... WHERE statement. Subquery items are not written as
	 * nested selects: column i takes select item i's expression, the subquery's table source joins
	 * the FROM list and its condition joins the WHERE. For target T alias a, items A = 1 and (B,
	 * C) = (SELECT x.P, x.Q FROM X x WHERE x.K = a.K) and condition a.Z > 0, the text is 'UPDATE A
	 * SET A = 1, B = x.P, C = x.Q FROM T A, X x WHERE x.K = a.K AND a.Z > 0', subject to name and
	 * expression formatting.
	 */
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		
		buffer.append("UPDATE ");
		// With an alias, the UPDATE target is the upper-cased alias, which the FROM clause written
		// below declares; without one, the formatted table name is the target.
		if (update.updateTable.alias != null) {
			buffer.append(update.updateTable.alias.toUpperCase());
		} else {
			buffer.append(formatTableName(update.updateTable.name));
		}
		buffer.append(" SET ");

		Iterator iterator = update.updateList.iterator();
		// Subquery items are gathered in order so that the FROM and WHERE passes below can walk
		// them again after the SET list is written.
		List subqueryUpdateItemList = new ArrayList();
		int count = 0;
		boolean flag = false;

		while (iterator.hasNext()) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
			if (flag) {
				buffer.append(", ");
			}
			if (abstract_item instanceof SqlUpdateItem) {
				SqlUpdateItem item = (SqlUpdateItem) abstract_item;
				buffer.append(formatColumnName(item.name));
				buffer.append(" = ");
				this.formatExpr(item.expr);
			} else if (abstract_item instanceof SubQueryUpdateItem) {
				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;
				subqueryUpdateItemList.add(abstract_item);

				// Each target column takes the expression at the same index in the subquery's
				// select list, written without outer brackets; the select list needs at least as
				// many items as there are columns, or get(i) throws.
				for (int i = 0; i < queryItem.columnList.size(); i++) {
					String column = (String) queryItem.columnList.get(i);
					if (i != 0)
						buffer.append(", ");
					buffer.append(formatColumnName(column));
					buffer.append(" = ");
					// Only a SqlSelect can be split into column expressions, a source and a
					// condition; a subquery of any other kind is rejected.
					if(!(queryItem.subQuery instanceof SqlSelect))
						throw new FormaterException ("unexpect subquery item: '"+ queryItem.subQuery + "'");
					SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
					SqlSelectItem subSelectItem = (SqlSelectItem)subQuerySelect.selectList.get(i);
					this.formatExpr(subSelectItem.expr, false);
					count++;
					flag = true;
				}
			} else {
				throw new FormaterException("unexpect update item: '"
						+ abstract_item + "'");
			}
			// Setting flag after every item puts the ', ' separator before each later item,
			// whichever branch wrote it.
			flag = true;

		}

		// An update that carries its own tableSource is rejected; the FROM list is built only from
		// the target table and the subqueries' sources.
		if(update.tableSource != null)
			throw new FormaterException ("update's tableSource is null");
		// Without subquery items, FROM is written only for an aliased table, so that the alias is
		// defined. The updated table heads the list only when it has an alias.
		if(subqueryUpdateItemList.isEmpty() && update.updateTable.alias != null){
			buffer.append(" FROM ").append(formatTableName(update.updateTable.name));
			buffer.append(" ").append(update.updateTable.alias.toUpperCase());
		}
		// The first subquery opens FROM, preceded by 'table ALIAS, ' when the target is aliased;
		// each subquery's table source follows, comma separated, so they become comma joins with
		// the target. With no target alias the list starts straight with the first subquery
		// source.
		for(int i = 0; i < subqueryUpdateItemList.size(); i++){
			if(i == 0){
				buffer.append(" FROM ");
				if(update.updateTable.alias != null){
					buffer.append(formatTableName(update.updateTable.name));
					buffer.append(" ").append(update.updateTable.alias.toUpperCase()).append(", ");
				}
			}else{
				buffer.append(", ");
			}
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if(!(queryItem.subQuery instanceof SqlSelect)) 
				throw new FormaterException("unexpect queryItem subQuery: '" + queryItem + "'");
			SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
			this.formatTableSource(subQuerySelect.tableSource);
		}
		
		// flag is reused: it now records whether WHERE has been written, so each further condition
		// is joined with AND.
		flag = false;
		// Subquery conditions come first, in item order, then the update's own condition; each is
		// written by formatExpr as it stands, and no brackets are added around it here.
		for(int i = 0; i < subqueryUpdateItemList.size(); i++){
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if(!(queryItem.subQuery instanceof SqlSelect))
				throw new FormaterException("not support query item:" + queryItem);
			SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
			if(subQuerySelect.condition != null){
				if(flag){
					buffer.append(" AND ");
				}else{
					buffer.append(" WHERE ");
				}
				this.formatExpr(subQuerySelect.condition);
				flag = true;
			}
		}
		if(update.condition != null){
			if(flag){
				buffer.append(" AND ");
			}else{
				buffer.append(" WHERE ");
			}
			this.formatExpr(update.condition);
			flag = true;
		}
	}
	
	/**
	 * 将子查询中被更新表的别名替换为更新语句中的别名，返回子查询是否引用了被更新表本身
	 */
	protected boolean replaceUpdateStmt(SqlUpdate update) throws FormaterException{
		// Work is done only when the target table has an alias. For each subquery item, a joined
		// source is searched for the target table, giving a map from old alias to target alias and
		// a flag from isUpdateSelf, and replaceUpdateTableAlias renames aliases in the join tree;
		// a plain source naming the target is re-aliased directly. When no subquery reads the
		// target table, false is returned and no expression is touched; otherwise select items and
		// conditions are rewritten through replaceExpr with the map.
		Map updateTableAliasMap = null ;
		boolean firstFlag = true ;
		boolean updateSelf = false ;
		SqlSelect subQuerySelect ;
		List subqueryUpdateItemList = new ArrayList();
		Iterator iterator = update.updateList.iterator() ;
		while (iterator.hasNext()) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
			if (abstract_item instanceof SubQueryUpdateItem) {
				subqueryUpdateItemList.add(abstract_item);
				
			}
			
		}
		for(int i = 0 ; i < subqueryUpdateItemList.size() ; i ++){
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if(!(queryItem.subQuery instanceof SqlSelect))
				throw new FormaterException ("unexpect subQuery item: '"+ queryItem + "'");
			subQuerySelect = (SqlSelect) queryItem.subQuery;
			if(update.updateTable.alias != null){
			if(subQuerySelect.tableSource instanceof SqlJoinedTableSource){
				SqlTableSourceBase tableSourceBase = subQuerySelect.tableSource ;
				if(tableSourceBase instanceof SqlJoinedTableSource){
					updateTableAliasMap = new HashMap ();
					// A fresh map is created for each joined subquery, so the expression passes
					// below use the map of the last joined subquery, plus entries that plain
					// sources after it added.
					updateTableAliasMap = getUpdateStmtReplaceMap(update, updateTableAliasMap, (SqlJoinedTableSource)tableSourceBase, firstFlag);

					if(!updateSelf)
						updateSelf = isUpdateSelf(update, (SqlJoinedTableSource)tableSourceBase);
				}
				if(updateTableAliasMap != null )
					this.replaceUpdateTableAlias(subQuerySelect.tableSource, updateTableAliasMap);
			}else if (subQuerySelect.tableSource instanceof SqlTableSource){
				SqlTableSource sts = (SqlTableSource)subQuerySelect.tableSource ;
				// This match uses case-sensitive equals, unlike the equalsIgnoreCase checks in
				// isUpdateSelf and getUpdateStmtReplaceMap.
				if(update.updateTable.name.equals(sts.name)){
					if(updateTableAliasMap == null)
						updateTableAliasMap = new HashMap();
					// The key is the subquery table's alias as written, not upper-cased, and is
					// null when it had none; the source then takes the upper-cased target alias.
					// Target T alias a and a subquery FROM T t give {t -> A}, and that map is
					// later handed to replaceExpr.
					updateTableAliasMap.put(subQuerySelect.tableSource.alias , update.updateTable.alias.toUpperCase());
					subQuerySelect.tableSource.alias = update.updateTable.alias.toUpperCase();
					updateSelf = true ;
					
				}
			}
			}
			
		}
		if(!updateSelf)
			return false ;
		
		
		// Only the select items used as SET values, those below the column count, are rewritten;
		// further items in the subquery's select list are left as they are.
		iterator = update.updateList.iterator() ;
		while (iterator.hasNext()) {
			AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
			if (abstract_item instanceof SubQueryUpdateItem) {
				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;
				for (int i = 0; i < queryItem.columnList.size(); i++) {
					if(!(queryItem.subQuery instanceof SqlSelect))
						throw new FormaterException ("unexpect subQuery item: '"+ queryItem + "'");
					SqlSelect _subQuerySelect = (SqlSelect) queryItem.subQuery;
					SqlSelectItem subSelectItem = (SqlSelectItem)_subQuerySelect.selectList.get(i);
					if(updateTableAliasMap != null)
						replaceExpr(subSelectItem.expr, updateTableAliasMap);
				}
			}
			
		}
		
		// Subquery conditions are rewritten too, because formatUpdateStmt copies them into the
		// outer WHERE next to the update's own condition.
		for(int i = 0 ; i < subqueryUpdateItemList.size() ; i ++){
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);
			if(!(queryItem.subQuery instanceof SqlSelect))
				throw new FormaterException ("unexpect subQuery item: '"+ queryItem + "'");
			subQuerySelect = (SqlSelect) queryItem.subQuery;
			if (subQuerySelect.condition!=null&& updateTableAliasMap!=null){

				replaceExpr(subQuerySelect.condition , updateTableAliasMap);
				firstFlag = false ;
				
			}
		}

		return updateSelf;
	}

	/**
	 * Depth-first search of a join tree, left side before right, returning true at the first table
	 * leaf whose name equals the target table's ignoring case. Subquery leaves are not inspected,
	 * and a tree with no match returns false.
	 */
	private boolean isUpdateSelf(SqlUpdate update, SqlJoinedTableSource joinTableSource) {
		if(joinTableSource.left instanceof SqlJoinedTableSource)
			if(isUpdateSelf(update, (SqlJoinedTableSource)joinTableSource.left))
				return true ;
		if(joinTableSource.left instanceof SqlTableSource){
			SqlTableSource ts = (SqlTableSource)joinTableSource.left ;
			if(ts.name.equalsIgnoreCase(update.updateTable.name))
				return true ;	
		}
		if(joinTableSource.right instanceof SqlJoinedTableSource)
			if(isUpdateSelf(update, (SqlJoinedTableSource)joinTableSource.right))
				return true ;
		if(joinTableSource.right instanceof SqlTableSource){
			SqlTableSource ts = (SqlTableSource)joinTableSource.right ;
			if(ts.name.equalsIgnoreCase(update.updateTable.name))
				return true ;		
		}
		return false ;

	}

	/**
	 * Walks a join tree left to right and, for each table leaf naming the target table (ignoring
	 * case), either gives an unaliased leaf the target alias in place or maps its upper-cased
	 * alias to the upper-cased target alias; a leaf already using the target alias adds nothing.
	 * Target T alias a and a subquery FROM T b INNER JOIN U u give {B -> A}. Within one call a
	 * left match skips the right leaf of the same join, but firstFlag is passed by value, so
	 * matches in separate nested joins are each handled. The map passed in is returned.
	 */
	private Map getUpdateStmtReplaceMap(SqlUpdate update,
			Map updateTableAliasMap, SqlJoinedTableSource joinTableSource, boolean firstFlag) {
		if(joinTableSource.left instanceof SqlJoinedTableSource)
			getUpdateStmtReplaceMap(update, updateTableAliasMap, (SqlJoinedTableSource)joinTableSource.left, firstFlag);
		else if(joinTableSource.left instanceof SqlTableSource){
			SqlTableSource tsl = (SqlTableSource)joinTableSource.left ;
			if(tsl.alias == null && update.updateTable.alias != null && tsl.name.equalsIgnoreCase(update.updateTable.name) && firstFlag){
				tsl.alias = update.updateTable.alias ;					
				firstFlag = false ;
			}
			else if(tsl.name.equalsIgnoreCase(update.updateTable.name) && tsl.alias != null && update.updateTable.alias !=null && !tsl.alias.equalsIgnoreCase(update.updateTable.alias) && firstFlag){
				updateTableAliasMap.put(tsl.alias.toUpperCase(), update.updateTable.alias.toUpperCase());
				firstFlag = false ;
			}
		}
		if(joinTableSource.right instanceof SqlJoinedTableSource)
			getUpdateStmtReplaceMap(update, updateTableAliasMap, (SqlJoinedTableSource)joinTableSource.right, firstFlag);
		else if(joinTableSource.right instanceof SqlTableSource){
			SqlTableSource tsr = (SqlTableSource)joinTableSource.right ;
			if(tsr.alias == null && update.updateTable.alias != null && tsr.name.equalsIgnoreCase(update.updateTable.name)&& firstFlag){
				tsr.alias = update.updateTable.alias ;
				firstFlag = false ;
			}
			else if(tsr.name.equalsIgnoreCase(update.updateTable.name) && tsr.alias != null && update.updateTable.alias !=null && !tsr.alias.equalsIgnoreCase(update.updateTable.alias)&& firstFlag){				
				updateTableAliasMap.put(tsr.alias.toUpperCase(), update.updateTable.alias.toUpperCase());
				firstFlag = false ;
			}
		}
		return updateTableAliasMap;
	}

	/**
	 * Writes a single-item ALTER TABLE from stmt.item: ADD columns and constraints, DROP COLUMN
	 * and CONSTRAINT lists, ALTER COLUMN, or a named default constraint. Dropping a default is not
	 * written as ALTER TABLE, so that branch removes the prefix it just wrote and emits a
	 * procedure call instead; any other item type throws.
	 */
	protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt)throws FormaterException {
		buffer.append("ALTER TABLE ");
		buffer.append(formatTableName(stmt.tableName));
		// {{--------begin alter table
		if (stmt.item instanceof SqlAlterTableAddItem) {
			SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
			buffer.append(" ADD ");

			// Columns are comma separated through formatColumnDef; constraints follow through
			// formatTableConstraint, and a failure there is rethrown with the table name added to
			// the message.
			Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
				formatColumnDef(columnDef);
				flag = true;
			}
			iterator = addColumnDefItem.constraintItemList.iterator();
			flag = false;
			for (; iterator.hasNext();) {
				SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
				try {
					formatTableConstraint(constraint);
				} catch (FormaterException ex) {
					throw new FormaterException(
							"alter table statement invalid. table name is '"
									+ stmt.tableName + "', " + ex.getMessage(),
							ex);
				}
			}
		} else if (stmt.item instanceof SqlAlterTableDropItem) {
			SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
			// COLUMN precedes only the first dropped name and CONSTRAINT only the first dropped
			// constraint; columns A and B give ' DROP COLUMN A, B'.
			buffer.append(" DROP ");
			Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
			boolean flag = false;
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				} else {
					buffer.append("COLUMN ");
				}
				String columnDef = (String) iterator.next();
				buffer.append(formatColumnName(columnDef));
				flag = true;
			}
			iterator = dropColumnDefItem.constraintItemList.iterator();
			flag = false;
			for (; iterator.hasNext();) {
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
			buffer.append(" ALTER COLUMN ");
			formatColumnDef(alterColumnDefItem.columnDef);
		} else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
			SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
			// The default constraint is named DEF_<TABLE>_<COLUMN> in upper case: table t_x,
			// column f_a and default 0 give ' ADD CONSTRAINT DEF_T_X_F_A DEFAULT 0 FOR f_a', the
			// name after FOR being written as given.
			buffer.append(" ADD CONSTRAINT ");
			buffer.append("DEF_").append(stmt.tableName.toUpperCase()).append("_").append(
					addDefaultItem.columnName.toUpperCase());
			buffer.append(" DEFAULT ");
			formatExpr(addDefaultItem.value);
			buffer.append(" FOR ");
			buffer.append(addDefaultItem.columnName);
		} else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
			SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
			// 12 is the length of 'ALTER TABLE ', so this offset is where that prefix begins,
			// provided formatTableName wrote exactly stmt.tableName.length() characters: 'ALTER
			// TABLE T1' written into an empty buffer gives 14 - 2 - 12 = 0.
			int offsetIndex = buffer.length() - stmt.tableName.length() - 12;
			// 删除 ALTER TABLE 的语句
			buffer.delete(offsetIndex, buffer.length());

			// The removed prefix is replaced by a call to the drop_defaulcons procedure with the
			// table and column names as string literals.
			buffer.append("EXEC drop_defaulcons '").append(stmt.tableName).append("', '").append(dropDefaultItem.columnName).append(
					"'");

		} else {
			throw new FormaterException("unexpect statement: '" + stmt + "'");
		}
		// }}--------end alter table
	}

	/**
	 * With no items or one item the single-statement writer is used. Several items are packed into
	 * one call built in sb and copied to buffer at the end: adding c1 and dropping c2 gives "EXEC
	 * xalter_table 'T', '( ADD <c1 def>), ( DROP COLUMN C2)'".
	 */
	protected void formatAlterTableStmt(SqlAlterTableStmt stmt)throws FormaterException {
		if(stmt.items == null || stmt.items.size() <= 1){
			this.formatAlterTableStmtOld(stmt);
			return ;
		}
		
		// {{--------begin alter table
		Iterator itemsIterator = stmt.items.iterator();
		boolean flag = false;
		StringBuilder sb = new StringBuilder();
		while(itemsIterator.hasNext()){
			// The first pass opens the call and the bracketed list; each later pass closes the
			// previous item with '), (' before writing the next.
			if(!flag)
				sb.append("EXEC xalter_table '").append(formatTableName(stmt.tableName)).append("', '(");
			if(flag)				
				sb.append("), (");
			Object obj = itemsIterator.next();
			if (obj instanceof SqlAlterTableAddItem) {
				SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) obj;
				sb.append(" ADD ");

				Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
				boolean addItemFlag = false;
				for (; iterator.hasNext();) {
					if (addItemFlag) {
						sb.append(", ");
					}
					SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
					// formatColumnDef and the other writers append to this.buffer, so it is
					// swapped for an empty builder to capture their output, which is then moved
					// into sb before the original builder is restored.
					StringBuilder oldBuffer = this.buffer;
					this.buffer = new StringBuilder();
					formatColumnDef(columnDef);
					sb.append(this.buffer);
					this.buffer = oldBuffer;
					addItemFlag = true;
				}
				iterator = addColumnDefItem.constraintItemList.iterator();
				flag = false;
				for (; iterator.hasNext();) {
					SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
					try {
						StringBuilder oldBuffer = this.buffer;
						this.buffer = new StringBuilder();
						formatTableConstraint(constraint);
						sb.append(this.buffer);
						this.buffer = oldBuffer;
					} catch (FormaterException ex) {
						throw new FormaterException("alter table statement invalid. table name is '"+ stmt.tableName + "', " + ex.getMessage(), ex);
					}
				}
			} else if (obj instanceof SqlAlterTableAlterColumnItem) {
				SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) obj;
				sb.append(" ALTER COLUMN ");
				StringBuilder oldBuffer = this.buffer;
				this.buffer = new StringBuilder();
				formatColumnDef(alterColumnDefItem.columnDef);
				sb.append(this.buffer);
				this.buffer = oldBuffer;
			} else if (obj instanceof SqlAlterTableDropItem) {
				SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) obj;
				sb.append(" DROP ");
				Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
				boolean dropItemlag = false;
				for (; iterator.hasNext();) {
					if (dropItemlag) {
						sb.append(", ");
					} else {
						sb.append("COLUMN ");
					}
					String columnDef = (String) iterator.next();
					sb.append(formatColumnName(columnDef));
					dropItemlag = true;
				}
				iterator = dropColumnDefItem.constraintItemList.iterator();
				dropItemlag = false;
				for (; iterator.hasNext();) {
					if (dropItemlag) {
						sb.append(", ");
					} else {
						sb.append("CONSTRAINT ");
					}
					String columnDef = (String) iterator.next();
					sb.append(formatColumnName(columnDef));
					dropItemlag = true;
				}
			} else if (obj instanceof SqlAlterTableAddDefaultItem) {
				SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) obj;
				sb.append(" ADD CONSTRAINT ");
				sb.append("DEF_").append(stmt.tableName.toUpperCase()).append("_").append(
						addDefaultItem.columnName.toUpperCase());
				sb.append(" DEFAULT ");
				StringBuilder oldBuffer = this.buffer;
				this.buffer = new StringBuilder();
				formatExpr(addDefaultItem.value);
				// The item list sits inside a single-quoted string argument, so quotes in the
				// default value are doubled: a default 'A' is written as ''A''.
				sb.append(this.buffer.toString().replaceAll("'", "''"));
				this.buffer = oldBuffer;				
				sb.append(" FOR ");
				sb.append(addDefaultItem.columnName);
			} else if (obj instanceof SqlAlterTableDropDefaultItem) {
				SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) obj;
				// Dropping a default is written straight to buffer as its own procedure call; flag
				// is cleared and the loop left, so everything gathered in sb, earlier items
				// included, is discarded and later items are not written.
				buffer.append("EXEC drop_defaulcons '").append(stmt.tableName).append("', '").append(dropDefaultItem.columnName).append( "'");
				flag = false ;
				break ;
			}
			flag = true ;
		}
		// flag is true only when the loop ran to the end without a drop-default item; then the
		// gathered call is emitted and its string argument closed.
		if(flag){
			buffer.append(sb);	
			buffer.append(")'");
		}
		
		// }}--------end alter table
	}

	/**
	 * Validates the statement, then writes 'CREATE TABLE name (col1, col2, CONSTRAINT ...)':
	 * columns comma separated through formatColumnDef, and each constraint added with its own
	 * leading ', ' by formatTableConstraintList, so constraints follow the columns.
	 */
	@SuppressWarnings("unchecked")
	protected void formatCreateTableStmt(SqlCreateTableStmt stmt)throws FormaterException {
		validateCreateTableStmt(stmt);

		buffer.append("CREATE TABLE ");
		buffer.append(formatTableName(stmt.name));
		buffer.append(" (");
		
		boolean flag = false;
		Iterator iterator = stmt.columnList.iterator();
		for (; iterator.hasNext();) {
			if (flag) {
				buffer.append(", ");
			}
			SqlColumnDef column = (SqlColumnDef) iterator.next();
			formatColumnDef(column);
			flag = true;
		}

		formatTableConstraintList(stmt.constraintList);
		buffer.append(")");
	}

	/**
	 * Writes SELECT [DISTINCT] [TOP n] items [INTO] FROM WHERE GROUP BY HAVING ORDER BY [OPTION],
	 * translating KSQL pseudo columns in the select list to system-table columns and recording in
	 * three flags which pseudo table was queried, so formatSelectCondition can add the matching
	 * filter. Select-item aliases and aggregate parameters are changed in the DOM on the way.
	 */
	protected void formatSelect(SqlSelect select) throws FormaterException {
		Map optionMap = select.getOptionMapDirect();
		buffer.append("SELECT ");
		
		boolean sysTableFlag = false;
		boolean sysIndexFlag = false;
		boolean sysConstraintFlag = false;
		boolean flag2 = false;
		// flag2 marks a DISTINCT query whose ORDER BY checkHaveChineseOrderBy reports on. It is
		// then written as 'SELECT DISTINCT [TOP n] * [INTO t] FROM ( SELECT TOP 2147483647 items
		// ... ORDER BY ... ) <alias>', because T-SQL accepts ORDER BY in a derived table only
		// together with TOP; 2147483647 is the largest int value.
		if(select.distinct == 1 && select.orderBy.size() != 0){
			flag2 = checkHaveChineseOrderBy(select.orderBy);
		}
		
		// The alias map is cleared on each call and rebuilt from upper-cased select-item aliases
		// when ORDER BY has such items, so formatSelectOrderBy can swap an ORDER BY alias for its
		// expression; for 'SELECT FNAME n ... ORDER BY N' the map holds N -> FNAME.
		select.selectItemAliasMap = null;
		// 如果需要处理Orderby中的中文，构建临时的别名映射表
		if(checkHaveChineseOrderBy(select.orderBy)){
			select.selectItemAliasMap = new HashMap();
			Iterator iter = select.selectList.iterator();
			while(iter.hasNext()){
				SqlSelectItem selectItem = (SqlSelectItem) iter.next();
				if(selectItem.alias != null && selectItem.alias.length() > 0){
					select.selectItemAliasMap.put(selectItem.alias.toUpperCase(), selectItem.expr);
				}				
			}
		}
		
		this.formatSelectDistinct(select);
		this.formatSelectLimit(select);
		if(flag2){
			buffer.append("* ");
			this.formatSelectInto(select);
			buffer.append("FROM ( SELECT TOP 2147483647 ");
		}
		
		Iterator iterator = select.selectList.iterator();
		
		boolean flag = false;
		for (; iterator.hasNext();) {
			if (flag)
				buffer.append(", ");

			SqlSelectItem item = (SqlSelectItem) iterator.next();

			// A pseudo column with a null alias gets its own token text as alias, so the result
			// column keeps the KSQL name once the expression is written as a system column such as
			// syscol.name. The table, index and constraint pseudo columns also raise the flag that
			// picks the WHERE filter; the column-level ones raise none.
			if(item.expr instanceof SqlIdentifierExpr){
				if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value) && item.alias == null){
					item.alias = Token.KSQL_COL_NAME.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value) && item.alias == null){
					item.alias = Token.KSQL_COL_DEFAULT.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value) && item.alias == null){
					item.alias = Token.KSQL_COL_NULLABLE.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value) && item.alias == null){
					item.alias = Token.KSQL_COL_TABNAME.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value) && item.alias == null){
				    item.alias = Token.KSQL_COL_LENGTH.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value) && item.alias == null){
				    item.alias = Token.KSQL_COL_TYPE.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value) && item.alias == null){
				    sysTableFlag = true;
				    item.alias = Token.TABNAME.value;
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value) && item.alias == null){
				    sysTableFlag = true;
				    item.alias = Token.KSQL_CREATETIME.value;					   
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value) && item.alias == null){
				    sysIndexFlag = true;
				    item.alias = Token.INDNAME.value;					   
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value) && item.alias == null){
				    sysConstraintFlag = true;
				    item.alias = Token.KSQL_CONS_NAME.value;					   
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value) && item.alias == null){
				    sysConstraintFlag = true;
				    item.alias = Token.KSQL_CONS_TABNAME.value;					   
				}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value) && item.alias == null){
				    sysConstraintFlag = true;
				    item.alias = Token.KSQL_CONS_TYPE.value;					   
				}
				
			}else if(item.expr instanceof SqlAggregateExpr){
				List TparamList = ((SqlAggregateExpr)item.expr).paramList;
				Iterator paramListItor = TparamList.iterator();
				while(paramListItor.hasNext()){
					SqlExpr param = (SqlExpr)paramListItor.next();
					if(param instanceof SqlIdentifierExpr){
						if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)){
							((SqlIdentifierExpr)param).value = "syscol.name";
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
							((SqlIdentifierExpr)param).value = "cdefault";
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
							((SqlIdentifierExpr)param).value = "isnullable";
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)){
							((SqlIdentifierExpr)param).value = "sysobj.name";
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.TABNAME.value)){
						    sysTableFlag = true;
						    ((SqlIdentifierExpr)param).value = "sysobj.name";
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)){
						    sysTableFlag = true;
						    ((SqlIdentifierExpr)param).value = "sysobj.crdate";						    
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.INDNAME.value)){
						    sysIndexFlag = true;
						    ((SqlIdentifierExpr)param).value = "name";						    
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)){
						    sysConstraintFlag = true;
						    ((SqlIdentifierExpr)param).value = "const_obj.name";						    
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)){
						    sysConstraintFlag = true;
						    ((SqlIdentifierExpr)param).value = "table_obj.name";						    
						}else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)){
						    sysConstraintFlag = true;
						    ((SqlIdentifierExpr)param).value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";						    
						}
					}
				}
			}
			
			// Items without a usable alias. Because the step above gives each pseudo column with a
			// null alias an alias, the pseudo-column cases here are reached only for an alias of
			// length 0; they write a new identifier holding the system column, leave the DOM item
			// unchanged, and raise no flag.
			if (item.alias == null || item.alias.length() == 0){
				if(item.expr instanceof SqlIdentifierExpr){
					if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)){
						SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
						columnNameExpr.value = "syscol.name";
						this.formatExpr(columnNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "cdefault";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "isnullable";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "sysobj.name";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "sysobj.name";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "sysobj.crdate";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "name";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "const_obj.name";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "table_obj.name";
						this.formatExpr(tableNameExpr, false);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";
						this.formatExpr(tableNameExpr, false);
					}else
						this.formatExpr(item.expr, false);
				}else
					this.formatExpr(item.expr, false);
			} else {
				// Aliased pseudo columns are written as their system column followed by the
				// upper-cased alias, raising here the flags that the first step skipped for
				// user-given aliases. The length and type pseudo columns have no case of their own
				// and reach formatIdentifierExpr, which maps them to length and systype.name.
				if(item.expr instanceof SqlIdentifierExpr){
					if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)){
						SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
						columnNameExpr.value = "syscol.name";
						this.formatExpr(columnNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "cdefault";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "sysobj.name";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						tableNameExpr.value = "isnullable";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysTableFlag = true;
						tableNameExpr.value = "sysobj.name";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysTableFlag = true;
						tableNameExpr.value = "sysobj.crdate";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysIndexFlag = true;
						tableNameExpr.value = "name";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysConstraintFlag = true;
						tableNameExpr.value = "const_obj.name";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysConstraintFlag = true;
						tableNameExpr.value = "table_obj.name";
						this.formatExpr(tableNameExpr, true);
					}else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)){
						SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
						sysConstraintFlag = true;
						tableNameExpr.value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";
						this.formatExpr(tableNameExpr, true);
					}else
						this.formatExpr(item.expr, true);
				}else
					this.formatExpr(item.expr, true);
				
				// Aliased string literals get the case- and accent-sensitive Chinese_PRC_CS_AS
				// collation, so 'a' x is written as 'a' COLLATE Chinese_PRC_CS_AS X.
				if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
					
					buffer.append(" COLLATE Chinese_PRC_CS_AS");

				}
				
				buffer.append(" ");
				buffer.append(item.alias.toUpperCase());
			}
			flag = true;
		}
		
		// into
		if(!flag2){
			this.formatSelectInto(select);
		}
		

		// tableSource
		this.formatSelectTabSrc(select);
		
		//condition
		this.formatSelectCondition(select,sysTableFlag,sysIndexFlag,sysConstraintFlag);

		// A hierarchical query clause is rejected only after FROM and WHERE are in buffer, so
		// buffer holds a partial statement when this throws.
		if (select.hierarchicalQueryClause != null) {
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}

		// group by
		this.formatSelectGroupBy(select);

		// having
		this.formatSelectHaving(select);

		// order-by
		this.formatSelectOrderBy(select);

		// option
		if (optionMap != null && optionMap.size() != 0) {
			// Hints are matched by key ignoring case and written space separated inside OPTION (
			// ... ); ORDERED is written as FORCE ORDER, FAST and MAXDOP append the entry's value,
			// and unknown keys add nothing. {MAXDOP=1} gives ' OPTION ( MAXDOP 1)'.
			buffer.append(" OPTION (");
			Iterator iter = optionMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				if ("HASH GROUP".equalsIgnoreCase(key)) {
					buffer.append(" HASH GROUP");
				} else if ("ORDER GROUP".equalsIgnoreCase(key)) {
					buffer.append(" ORDER GROUP");
				} else if ("CONCAT UNION".equalsIgnoreCase(key)) {
					buffer.append(" CONCAT UNION");
				} else if ("HASH UNION".equalsIgnoreCase(key)) {
					buffer.append(" HASH UNION");
				} else if ("MERGE UNION".equalsIgnoreCase(key)) {
					buffer.append(" MERGE UNION");
				} else if ("LOOP JOIN".equalsIgnoreCase(key)) {
					buffer.append(" LOOP JOIN");
				} else if ("MERGE JOIN".equalsIgnoreCase(key)) {
					buffer.append(" MERGE JOIN");
				} else if ("HASH JOIN".equalsIgnoreCase(key)) {
					buffer.append(" HASH JOIN");
				} else if ("FAST".equalsIgnoreCase(key)) {
					buffer.append(" FAST ");
					buffer.append(entry.getValue());
				} else if ("FASTFIRSTROW".equalsIgnoreCase(key)) {
					buffer.append(" FASTFIRSTROW");
				} else if ("FORCE ORDER".equalsIgnoreCase(key)
						|| "ORDERED".equalsIgnoreCase(key)) {
					buffer.append(" FORCE ORDER");
				} else if ("MAXDOP".equalsIgnoreCase(key)) {
					buffer.append(" MAXDOP ");
					buffer.append(entry.getValue());
				} else if ("ROBUST PLAN".equalsIgnoreCase(key)) {
					buffer.append(" ROBUST PLAN");
				} else if ("KEEP PLAN".equalsIgnoreCase(key)) {
					buffer.append(" KEEP PLAN");
				} else if ("KEEPFIXED PLAN".equalsIgnoreCase(key)) {
					buffer.append(" KEEPFIXED PLAN");
				} else if ("EXPAND VIEWS".equalsIgnoreCase(key)) {
					buffer.append(" EXPAND VIEWS");
				}
			}
			buffer.append(")");
		}
		
		// Closes the derived table and names it with the string form of a new UUTN, since T-SQL
		// requires an alias on a subquery in FROM.
		if(flag2){			
			buffer.append(") ");
			buffer.append(new UUTN().toString());
		}
	}
	
	/**
	 * Group expressions are comma separated; WITH ROLLUP is added only when there is a GROUP BY to
	 * attach it to.
	 */
	private void formatSelectGroupBy(SqlSelect select) throws FormaterException {
		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY ");
			boolean flag = false;
			Iterator iterator = select.groupBy.iterator();
			for (; iterator.hasNext();) {
				if (flag)
					buffer.append(", ");
				SqlExpr expr = (SqlExpr) iterator.next();
				formatExpr(expr);
				flag = true;
			}
			if (select.hasWithRollUp)
				buffer.append(" WITH ROLLUP");
		}
	}
	
	private void formatSelectHaving(SqlSelect select) throws FormaterException {
		// HAVING is written only when present, its expression through formatExpr with default
		// bracing.
		if (select.having != null) {
			buffer.append(" HAVING ");
			this.formatExpr(select.having);
		}
	}

	/**
	 * For an item with a Chinese order mode whose expression is an identifier naming a select
	 * alias, looked up upper-cased in selectItemAliasMap, the aliased expression is written in its
	 * place, but only when that expression is an identifier or a binary operation; otherwise the
	 * identifier stays. This relies on formatSelect having built the map for such items.
	 */
	private void formatSelectOrderBy(SqlSelect select) throws FormaterException {
		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY ");
			boolean flag = false;
			Iterator iterator = select.orderBy.iterator();
			for (; iterator.hasNext();) {
				if (flag)
					buffer.append(", ");
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
				
				SqlExpr expr = orderByIterm.expr;
				
				if(orderByIterm.chineseOrderByMode != -1 && orderByIterm.expr instanceof SqlIdentifierExpr){
					String ident = ((SqlIdentifierExpr)orderByIterm.expr).value.toUpperCase();
					if(select.selectItemAliasMap.containsKey(ident)){
						expr = (SqlExpr) select.selectItemAliasMap.get(ident);
						if(!(expr instanceof SqlIdentifierExpr) && !(expr instanceof SqlBinaryOpExpr)){
							expr = orderByIterm.expr;
						}
					}
				}
				
				formatExpr(expr);
				// Mode 2 adds Chinese_PRC_CI_AS, mode 3 the stroke-order Chinese_PRC_STROKE_CI_AS,
				// mode 4 adds nothing; sort mode 0 is ASC and any other value DESC. ORDER BY N, N
				// aliasing FNAME, in mode 2 ascending gives ' ORDER BY FNAME COLLATE
				// Chinese_PRC_CI_AS ASC'.
				if(orderByIterm.chineseOrderByMode != -1){
					if(orderByIterm.chineseOrderByMode == 2){
						buffer.append(" COLLATE ");
						buffer.append("Chinese_PRC_CI_AS");
					}else if(orderByIterm.chineseOrderByMode == 3){
						buffer.append(" COLLATE ");
						buffer.append("Chinese_PRC_STROKE_CI_AS");
					}else if(orderByIterm.chineseOrderByMode == 4){
					    DisCardUtil.discard();
					}
				}
					
				if (orderByIterm.mode == 0) {
					buffer.append(" ASC");
				} else {
					buffer.append(" DESC");
				}
				flag = true;
			}
		} // if (select.orderBy.size != 0)
	}
	
	/**
	 * Queries on the pseudo system tables get a filter ahead of the user condition: user tables
	 * and views (XTYPE 'U' or 'V') for table columns, index ids 1 to 254 for index names, nothing
	 * for constraints. At most one filter is used, checked in the order table, index, constraint.
	 * With no user condition the filter alone forms the WHERE, and for constraints no WHERE is
	 * written.
	 */
	private void formatSelectCondition(SqlSelect select,boolean sysTableFlag,boolean sysIndexFlag,boolean sysConstraintFlag) throws FormaterException {
		if (select.condition != null) {
			 buffer.append(" WHERE ");		    
			 if(sysTableFlag)
			 	buffer.append("(XTYPE='U' OR XTYPE='V') AND ");
			 else if(sysIndexFlag)
			 	buffer.append("INDID >0 AND INDID <255 AND ");
			 else if(sysConstraintFlag)
			 	buffer.append("");
			this.formatExpr(select.condition);
		}else{
			if(sysTableFlag)
			buffer.append(" WHERE (XTYPE='U' OR XTYPE='V')");
			else if(sysIndexFlag)
				buffer.append(" WHERE INDID >0 AND INDID <255");
			else if(sysConstraintFlag)
			 	buffer.append("");
		}

	}

	/**
	 * FROM is left out entirely for a select without a table source.
	 */
	private void formatSelectTabSrc(SqlSelect select) throws FormaterException {
		if (select.tableSource != null) {
			buffer.append(" FROM ");
			this.formatTableSource(select.tableSource);
		}
	}

	/**
	 * INTO follows the select list, as T-SQL requires, and names the new table through
	 * formatTableName.
	 */
	private void formatSelectInto(SqlSelect select) {
		if (select.into != null) {
			buffer.append(" INTO ");
			buffer.append(formatTableName(select.into.new_table));
		}
	}

	/**
	 * rowCount is written as it is: a limit of 10 gives 'TOP 10 ', or 'TOP 10 PERCENT ' for a
	 * percent limit.
	 */
	private void formatSelectLimit(SqlSelect select) {
		
		if (select.limit != null) {
			buffer.append("TOP ");
			buffer.append(select.limit.rowCount);
			buffer.append(" ");
			if (select.limit.type == SqlSelectLimit.Percent) {
				buffer.append("PERCENT ");
			}
		}
		
	
	}
	
	/**
	 * distinct is 1 for DISTINCT and 0 for none; any other value throws. The trailing space lets
	 * TOP or the first item follow directly.
	 */
	private void formatSelectDistinct(SqlSelect select) throws FormaterException {
		if (select.distinct == 1) {
			buffer.append("DISTINCT ");
		} else if (select.distinct == 0) {
		    DisCardUtil.discard();
		} else {
			throw new FormaterException("unexpect distinct option.");
		}
	}


	/**
	 * Recursively renames table aliases found in the map, looked up upper-cased, and rewrites join
	 * conditions with replaceExpr; subquery sources are left unchanged and a null source is
	 * ignored, while any other source type throws.
	 */
	protected void replaceUpdateTableAlias(SqlTableSourceBase tableSource, Map updateTableAliasMap) throws FormaterException {
		if (tableSource == null)
			return;
		if (tableSource instanceof SqlTableSource) {
			if (tableSource.alias != null && updateTableAliasMap.get(tableSource.alias.toUpperCase()) != null)
				tableSource.alias = (String) updateTableAliasMap.get(tableSource.alias.toUpperCase());
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

			replaceUpdateTableAlias(joinedTable.left, updateTableAliasMap);
			replaceUpdateTableAlias(joinedTable.right, updateTableAliasMap);

			if (joinedTable.condition != null)
				this.replaceExpr(joinedTable.condition, updateTableAliasMap);
		} else if (tableSource instanceof SqlSubQueryTableSource) {
            DisCardUtil.discard();
		} else
			throw new FormaterException("unexpect tableSource: '" + tableSource
					+ "'");
	}
	/**
	 * Writes a FROM item. A variable table becomes a ' ? ' placeholder; the KSQL pseudo system
	 * tables expand into system-table joins whose aliases (sysobj, syscol, systype, sysind, const,
	 * const_obj, table_obj) are the ones the pseudo-column translations refer to; any other name
	 * goes through formatTableName. The alias and locking hint follow, and joins and subqueries
	 * recurse.
	 */
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException{
		if (tableSource == null)
			return;
		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			if (simpleTableSource.isVariableTable()){
				buffer.append(" ? ");
			}else if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)){
				buffer.append("sysobjects sysobj");				
			}else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)){			
				buffer.append("syscolumns syscol left join sysobjects sysobj on syscol.id = sysobj.id left join systypes systype on syscol.xtype=systype.xtype");
			}else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)){			
				buffer.append("sysindexes sysind INNER JOIN sysobjects SYSOBJ ON SYSOBJ.id = sysind.id and SYSOBJ.xtype = 'U' "); 
			}else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)){			
				buffer.append("sysconstraints const left join sysobjects const_obj on const.constid = const_obj.id left join sysobjects table_obj on const.id = table_obj.id");	
			}else{
				buffer.append(formatTableName(simpleTableSource.name));
			}

			if (simpleTableSource.alias != null
					&& simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias);
				// When buffer starts with 'DELETE FROM table' and has no WHERE yet, the table name
				// is inserted at offset 7, just after 'DELETE ', giving the DELETE target FROM
				// source form for an aliased table: 'DELETE FROM T_A a' becomes 'DELETE T_A FROM
				// T_A a'.
				if ((this.buffer.indexOf("DELETE FROM "
						+ this.formatTableName(simpleTableSource.name)) == 0)
						&& (this.buffer.indexOf("WHERE") < 0)) {
					this.buffer.insert(7, this
							.formatTableName(((SqlTableSource) tableSource).name)
							+ " ");
				}
			}	
			
			// 如果是WITH HINT，则生成WITH（NOLOCK）等语句
			if(simpleTableSource.lockingHint != null && simpleTableSource.lockingHint.length() > 0){
				// A hint nolock is written upper-cased as ' WITH (NOLOCK)' after the alias.
				buffer.append(" WITH (");						
				buffer.append(simpleTableSource.lockingHint.toUpperCase());
				buffer.append(")");
			}
			
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			this.formatTableSource(joinedTable.left);
			// The join keyword sits between the two formatted sides and the ON condition follows
			// the right side; a comma join writes ', ', and an unknown join type throws.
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
				throw new FormaterException("unexpect Join Type: '"
						+ joinedTable.joinType + "'");
			}
			this.formatTableSource(joinedTable.right);
			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				this.formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			// A derived table is written in brackets through formatSelectBase, followed by its
			// alias when one is set.
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			buffer.append("(");
			this.formatSelectBase(subQueryTableSource.subQuery);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");
				buffer.append(tableSource.alias);
			}
		} else
			throw new FormaterException("unexpect tableSource: '" + tableSource
					+ "'");
	}

	/**
	 * Writes a binary operator. IS and IS NOT, dot, ESCAPE, equality, string addition, OR and AS
	 * have their own forms; the rest share a path that brackets the expression when appendBrace is
	 * set. IS and IS NOT are bracketed whatever appendBrace says, while equality, dot and AS get
	 * no brackets here.
	 */
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace)throws FormaterException {
		if (expr.operator == SqlBinaryOpExpr.Is) { // IS NULL
			buffer.append("(");
			this.formatExpr(expr.left);
			// The translated default column is compared with 0 rather than tested for NULL: the
			// default pseudo column IS NULL becomes '(cdefault = 0)', and IS NOT NULL becomes
			// '(cdefault <> 0)'.
			if(expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr)expr.left).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
				buffer.append(" = 0");
				
			}else{
				buffer.append(" IS NULL");
				
			}
			buffer.append(")");
		} else if (expr.operator == SqlBinaryOpExpr.IsNot) { // IS NOT NULL
			buffer.append("(");
			this.formatExpr(expr.left);
			if(expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr)expr.left).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
				buffer.append(" <> 0");
			}else{
				buffer.append(" IS NOT NULL");
			}
			buffer.append(")");
		} else if (expr.operator == SqlBinaryOpExpr.Dot) { // .
			this.formatExpr(expr.left);
			buffer.append(".");
			this.formatExpr(expr.right);

		} else if (expr.operator == SqlBinaryOpExpr.Escape){ // LIKE ... ESCAPE
			// The flag in formaterContext tells the shared path below to write the LIKE's left
			// operand without brackets; both sides of ESCAPE are also unbracketed, so a LIKE 'x!%'
			// ESCAPE '!' is written with no brackets at all. The flag is reset afterwards.
			this.formaterContext.setProperty("binaryOpWithEscape", "true");		
			this.formatExpr(expr.left, false);
			buffer.append(" ESCAPE ");
			this.formatExpr(expr.right, false);
			this.formaterContext.setProperty("binaryOpWithEscape", "false");
		} else if (expr.operator == SqlBinaryOpExpr.Equality){ // =
		    this.formatExpr(expr.left);
			buffer.append(" = ");
			// Comparing the nullable pseudo column with a string literal turns 'Y' into 1 and 'N'
			// into 0 through formatValueKSQL_COL_NULLABLE, giving 'isnullable = 1'.
			if (expr.right.type == SqlExpr.CHAR
					&& expr.left.type == SqlExpr.IDENTIFIER
					&& ((SqlIdentifierExpr)expr.left).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
			    formatValueKSQL_COL_NULLABLE(expr);
			} else {
				this.formatExpr(expr.right);
			}
		} else if( expr.operator == SqlBinaryOpExpr.Add){ // 字符串连接符
		    // Chains of + are flattened: an Add operand that is itself an Add is written without
		    // its own brackets, so (a + b) + c with appendBrace gives '(a + b + c)'. Operands of
		    // other kinds use formatExpr's default bracing.
		    if(appendBrace)
				buffer.append("(");
		    if(expr.left instanceof SqlBinaryOpExpr){
				SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
				if(binaryOpLeft.operator == SqlBinaryOpExpr.Add){
					this.formatExpr(binaryOpLeft, false);
				}else{
					this.formatExpr(binaryOpLeft);
				}
			}else 
				this.formatExpr(expr.left);
			buffer.append(" + ");
			if(expr.right instanceof SqlBinaryOpExpr){
				SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
				if(binaryOpRight.operator == SqlBinaryOpExpr.Add){
					this.formatExpr(binaryOpRight, false);
				}else{
					this.formatExpr(binaryOpRight);
				}
			}else 
				this.formatExpr(expr.right);
			if(appendBrace)
				buffer.append(")");
		} else if( expr.operator == SqlBinaryOpExpr.BooleanOr){ // OR，将嵌套的 OR 展开为平铺的序列
		    if(appendBrace)
				buffer.append("(");
			// Nested ORs are written as one flat list without inner brackets. list is a stack of
			// right operands still to write while the loop follows left-nested ORs: ((a OR b) OR
			// c) pushes c, writes 'a OR b', then pops c, giving 'a OR b OR c'. An operand that is
			// another kind of binary operator goes through formatExpr with its default bracing.
			List list = new ArrayList ();
			SqlExpr sqlExpr = expr;
			while(sqlExpr != null || !list.isEmpty()){				
				while(sqlExpr != null){
					if(sqlExpr instanceof SqlBinaryOpExpr ){
						SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
						if(sqlBExpr.operator == SqlBinaryOpExpr.BooleanOr){
							if(sqlBExpr.left instanceof SqlBinaryOpExpr){
								SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
								if(binaryOpLeft.operator == SqlBinaryOpExpr.BooleanOr){
									list.add(sqlBExpr.right);
									sqlExpr = binaryOpLeft ;
									continue ;
								}else{
									this.formatExpr(binaryOpLeft);
									buffer.append(" OR ");
									sqlExpr = sqlBExpr.right ;
									continue ;
								}
							}else {
								this.formatExpr(sqlBExpr.left);
								buffer.append(" OR ");
								sqlExpr = sqlBExpr.right ;
								continue ;
							}
						}
						
					} 
					this.formatExpr(sqlExpr);
					sqlExpr = null; ;
				}
				if(!list.isEmpty()){
					buffer.append(" OR ");
					sqlExpr = (SqlExpr) list.remove(list.size()-1);
				}
					
			}
			if(appendBrace)
			buffer.append(")");
			return ;	
		} else if( expr.operator == SqlBinaryOpExpr.As){ // AS
			this.formatExpr(expr.left);
			buffer.append(" AS ");
			// The alias after AS is upper-cased and written bare, even when given as a string
			// literal: x AS 'abc' gives 'x AS ABC'. Other right-hand expressions go through
			// formatExpr.
			if(expr.right instanceof SqlIdentifierExpr){
				String alias = ((SqlIdentifierExpr)expr.right).value;
				buffer.append(alias.toUpperCase());
			}else if(expr.right instanceof SqlCharExpr){
				String alias = ((SqlCharExpr)expr.right).text;
				buffer.append(alias.toUpperCase());
			}else if(expr.right instanceof SqlNCharExpr){
				String alias = ((SqlNCharExpr)expr.right).text;
				buffer.append(alias.toUpperCase());
			}else{
				this.formatExpr(expr.right);
			}
			return ;	
		} else {
			if(appendBrace)
			buffer.append("(");
			// 是Like_ESCAPE后的符号的前面
			boolean binaryOpWithEscape = Boolean.parseBoolean((String)this.formaterContext.getProperty("binaryOpWithEscape"));		
			// Under an ESCAPE, set by the ESCAPE branch above, the LIKE's left side is written
			// without brackets.
			if(binaryOpWithEscape)
				this.formatExpr(expr.left, false);
			else
				this.formatExpr(expr.left);
			
			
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
			// LIKE and its case-insensitive variant are both written as LIKE. like_predicate tells
			// formatChar to escape '[' in the pattern literal formatted next.
			case SqlBinaryOpExpr.Like:
			case SqlBinaryOpExpr.ILike:
				buffer.append(" LIKE ");
				this.context.put("like_predicate", "1");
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
			// Operator code 44 is written the same way as LIKE, including the like_predicate flag.
			case 44:
				buffer.append(" LIKE ");
				this.context.put("like_predicate", "1");
				break;
			default:
				throw new FormaterException("unexpect BinaryOpType: '"
						+ expr.operator + "'");
			}
			this.formatExpr(expr.right);
			// like_predicate is cleared after the right side, so a pattern that was not a string
			// literal, which formatChar never saw, leaves no flag behind for later literals.
			this.context.put("like_predicate", "0");
			if(appendBrace)
			buffer.append(")");
		}
	}
	/**
	 * Uses the 'DROP INDEX table.index' form, with names through formatTableName and
	 * formateIndexName; the method is final, so subclasses keep this form.
	 */
	protected final void formatDropIndexStmt(SqlDropIndexStmt stmt)throws FormaterException {
		buffer.append("DROP INDEX ");
		buffer.append(formatTableName(stmt.tableName));
		buffer.append(".");
		buffer.append(formateIndexName(stmt.indexName));
	}
	
	protected void formatDateTimeExpr(SqlDateTimeExpr expr)throws FormaterException {
		
		// Writes a quoted date-time literal, padding month, day, hour, minute and second below 10
		// with a leading zero: month 3 and hour 9 give '-03' and ' 09'. A year below 10 gains just
		// one zero, and larger years are written as they are.
		buffer.append("'");
		if(expr.timeType() == SqlDateTimeExpr.TIMESTAMP){ // 日期时间
			buffer.append(expr.getYear()<10?"0":"").append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-").append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-").append(expr.getDate());		
			buffer.append(expr.getHour()<10?" 0":" ").append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":").append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":").append(expr.getSecond());
		}else if(expr.timeType() == SqlDateTimeExpr.DATE){ // 日期
			buffer.append(expr.getYear()<10?"0":"").append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-").append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-").append(expr.getDate());	
		}else if(expr.timeType() == SqlDateTimeExpr.TIME){ // 时间
			buffer.append(expr.getHour()<10?"0":"").append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":").append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":").append(expr.getSecond());	
		}
		buffer.append("'");
	}

	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr)throws FormaterException {
		// Prior identifiers have no T-SQL form here, so this writer throws on every call.
		throw new FormaterException("Not Support. PriorIdentifierExpr");
	}

	/**
	 * Writes name(DISTINCT p1, p2): DISTINCT only for the Distinct option, parameters comma
	 * separated and written without outer brackets.
	 */
	protected void formatAggregateExprExpr(SqlAggregateExpr expr)throws FormaterException {
		buffer.append(expr.methodName);
		buffer.append("(");
		if (expr.option == SqlAggregateExpr.Distinct) {
			buffer.append("DISTINCT ");
		}
		Iterator iterator = expr.paramList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", ");
			}
			SqlExpr param = (SqlExpr) iterator.next();
			this.formatExpr(param, false);
			flag = true;
		}
		buffer.append(")");
	}

	/**
	 * Each constraint is prefixed with ', ', so this can only follow an existing column list, as
	 * in CREATE TABLE; an empty collection writes nothing.
	 */
	protected final void formatTableConstraintList(Collection constraintList)throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		for (; constraintIterator.hasNext();) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator
					.next();
			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	/**
	 * Writes one table constraint, named as 'CONSTRAINT name' only when a non-empty name is given,
	 * after validConstraintName. A primary key is written clustered unless marked otherwise, and a
	 * unique key nonclustered unless marked clustered, matching T-SQL's defaults for each; foreign
	 * keys list both column sets, and checks bracket their expression. Any other kind throws.
	 */
	protected void formatTableConstraint(SqlTableConstraint constraint)throws FormaterException {
		validConstraintName(constraint.name);

		if (constraint.name != null && constraint.name.length() != 0) {
			buffer.append("CONSTRAINT ");
			buffer.append(formatConstraintName(constraint.name));
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			if (primaryKey.clustered) {
				buffer.append(" PRIMARY KEY (");
			} else {
				buffer.append(" PRIMARY KEY NONCLUSTERED (");
			}

			boolean flag = false;
			Iterator iterator = primaryKey.columnList.iterator();
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(formatColumnName(columnName));
				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			if (unique.clustered) {
				buffer.append(" UNIQUE CLUSTERED (");
			} else {
				buffer.append(" UNIQUE (");
			}

			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(formatColumnName(columnName));
				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			buffer.append(" FOREIGN KEY (");

			boolean flag = false;
			Iterator iterator = foreignKey.columnList.iterator();
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				buffer.append(formatColumnName(columnName));
				flag = true;
			}
			buffer.append(")");

			buffer.append(" REFERENCES ");
			buffer.append(formatTableName(foreignKey.refTableName));
			buffer.append(" (");
			flag = false;
			iterator = foreignKey.refColumnList.iterator();
			for (; iterator.hasNext();) {
				if (flag) {
					buffer.append(", ");
				}
				String refColumnName = (String) iterator.next();
				buffer.append(formatColumnName(refColumnName));
				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableCheck) {
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			this.formatExpr(check.expr, false);
			buffer.append(")");
		} else
			throw new FormaterException("unexpect constraint: '" + constraint
					+ "'");
	}
	/**
	 * Maps each KSQL pseudo column, ignoring case, to the system column behind it, for example the
	 * column name to syscol.name and the creation time to sysobj.crdate; the constraint type here
	 * is the raw const_obj.xtype. An identifier starting with a double quote is upper-cased, and
	 * all others are written unchanged.
	 */
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)){
			ident = "syscol.name";
		}else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
			ident = "cdefault";
		}else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
			ident = "isnullable";
		}else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)){
			ident = "sysobj.name";
		}else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)){
			ident = "length";
		}else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)){
			ident = "systype.name";
		}else if (ident.equalsIgnoreCase(Token.INDNAME.value)){
			ident = "name";
		}else if (ident.equalsIgnoreCase(Token.TABNAME.value)){
			ident = "sysobj.name";
		}else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value)){
			ident = "sysobj.crdate";
		}else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)){
			ident = "const_obj.name";
		}else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)){
			ident = "table_obj.name";
		}else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)){
			ident = "const_obj.xtype";
		}
		
		if(ident != null && ident.length() != 0 && ident.charAt(0) == '"')
			buffer.append(ident.toUpperCase());
		else
			buffer.append(ident);
	}
	/**
	 * Pseudo constraint-type tokens become the sysobjects xtype codes PK, F, UQ and C. In a T-SQL
	 * LIKE pattern '[' opens a character class, so it is written as '[[]', which matches a literal
	 * bracket: 'a[1]%' becomes 'a[[]1]%'. The flag is consumed here so later literals are not
	 * escaped, and the text is then wrapped in single quotes as it stands.
	 */
	protected void formatChar(SqlCharExpr expr)throws FormaterException {
		String text = expr.text;
		if(text.equalsIgnoreCase(Token.KSQL_CT_P.value)){
			text = "PK";
		}else if(text.equalsIgnoreCase(Token.KSQL_CT_F.value)){
			text = "F";
		}else if(text.equalsIgnoreCase(Token.KSQL_CT_U.value)){
			text = "UQ";
		}else if(text.equalsIgnoreCase(Token.KSQL_CT_C.value)){
			text = "C";
		}
		
		// LIKE 谓词中将 '[' 转义为 '[[]'
		if((this.context.get("like_predicate")!=null) && this.context.get("like_predicate").equals("1")){			
			text = text.replaceAll("\\[", "[[]");
			this.context.put("like_predicate","0");
		}
	
		
		buffer.append("\'");
		buffer.append(text);
		buffer.append("\'");
	}
	
	/**
	 * @param appendBrace 是否需要在表达式两侧添加括号。
	 */
	public void formatExpr(final SqlExpr expr, boolean appendBrace)throws FormaterException {
		// Dispatches on the expression's type code to the matching writer; appendBrace reaches
		// only binary operators. A null expression raises IllegalArgumentException rather than
		// FormaterException, and an unknown type code throws FormaterException.
		if (expr == null) {
			throw new java.lang.IllegalArgumentException("expr is null");
		} else if (expr.type == SqlExpr.ALL_COLUMN) {
			buffer.append("*");
		} else if (expr.type == SqlExpr.IDENTIFIER) {
			formatIdentifierExpr(expr);
		} else if (expr.type == SqlExpr.INT) {
			buffer.append(((SqlIntExpr) expr).text);
		} else if (expr.type == SqlExpr.LONG) {
			buffer.append(((SqlLongExpr) expr).text);			
		} else if (expr.type == SqlExpr.DOUBLE) {
			buffer.append(((SqlDoubleExpr) expr).text);
		} else if (expr.type == SqlExpr.BINARY_OP) {
			SqlBinaryOpExpr binaryOp_Expr = (SqlBinaryOpExpr) expr;
			formatBinaryOpExpr(binaryOp_Expr, appendBrace);
		} else if (expr.type == SqlExpr.METHOD_INVOKE) {
			formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
		} else if (expr.type == SqlExpr.AGGREGATE) {
			formatAggregateExprExpr((SqlAggregateExpr) expr);
		} else if (expr.type == SqlExpr.CHAR) {
			formatChar((SqlCharExpr) expr);
		} else if (expr.type == SqlExpr.NCHAR) {
			formatNChar((SqlNCharExpr) expr);
		} else if (expr.type == SqlExpr.VARIANT) {
			formatVarRef((SqlVarRefExpr) expr);
		} else if (expr.type == SqlExpr.CASE) {
			formatCaseExpr((SqlCaseExpr) expr);
		} else if (expr.type == SqlExpr.IN_LIST) {
			formatInListExpr((SqlInListExpr) expr);
		} else if (expr.type == SqlExpr.XIN_LIST) {
			formatXinListExpr((SqlXinListExpr) expr);
		} else if (expr.type == SqlExpr.EXISTS) {
			formatExiststExpr((SqlExistsExpr) expr);
		} else if (expr.type == SqlExpr.IN_SUBQUERY) {
			formatInSubQueryExpr((SqlInSubQueryExpr) expr);
		} else if (expr.type == SqlExpr.ALL) {
			formatAllExpr((SqlAllExpr) expr);
		} else if (expr.type == SqlExpr.BETWEEN) {
			formatBetweenExpr((SqlBetweenExpr) expr);
		} else if (expr.type == SqlExpr.ANY) {
			formatAnyExpr((SqlAnyExpr) expr);
		} else if (expr.type == SqlExpr.SOME) {
			formatSomeExpr((SqlSomeExpr) expr);
		} else if (expr.type == SqlExpr.NULL) {
			formatNullExpr((SqlNullExpr) expr);
		}else if (expr.type == 29) {
			formatEmptyExpr((SqlEmptyExpr) expr);
		} else if (expr.type == SqlExpr.DATE_TIME) {
			formatDateTimeExpr((SqlDateTimeExpr) expr);
		} else if (expr.type == SqlExpr.QUERY) {
			formatQueryExpr((QueryExpr) expr);
		} else if (expr.type == SqlExpr.PRIOR_IDENTIFIER) {
			formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
		} else if (expr.type == SqlExpr.NOT) {
			formatNotExpr((SqlNotExpr) expr);
		} else if (expr.type == SqlExpr.JAVA_OBJECT_VALUE) {
			JavaObjectValueExpr java_value_expr = (JavaObjectValueExpr) expr;
			Object val = java_value_expr.value;
			if (val == null) {
				buffer.append("NULL");
			} else if (val instanceof String) {
				String str_val = (String) val;
				// 单引号转义为两个单引号
				str_val = str_val.replaceAll("'", "''");
				buffer.append(str_val);
			} else if (val instanceof Calendar) {
				// 格式化为 {yyyy-M-d H:m:s}
				Calendar calendar = (Calendar) val;
				buffer.append("{").append(calendar.get(Calendar.YEAR)).append(
						"-").append(calendar.get(Calendar.MONTH) + 1).append(
						"-").append(calendar.get(Calendar.DAY_OF_MONTH))
						.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY))
						.append(":").append(calendar.get(Calendar.MINUTE))
						.append(":").append(calendar.get(Calendar.SECOND))
						.append("}");
			} else {
				buffer.append(val.toString());
			}
		} else if(expr.type == 28) {
			this.formatIdentityExpr(expr);
		}else
			throw new FormaterException("unexpect expression: '" + expr + "'");

	}
	
	/**
	 * Writes the IDENTITY function with the mapped data type, seed and increment: INT, seed 1 and
	 * step 1 give 'IDENTITY(INT, 1, 1)'.
	 */
	protected void formatIdentityExpr(SqlExpr sqlexpr) throws FormaterException {
		SqlIdentityExpr expr =  (SqlIdentityExpr) sqlexpr;
		this.buffer.append("IDENTITY(");
		this.formatDataType(expr.dataType);
		this.buffer.append(", ").append(expr.seed).append(", ").append(expr.increment).append(")");
	}
	
	/**
	 * Known type names are matched ignoring case and written in upper case; BLOB, CLOB and NCLOB
	 * become IMAGE, TEXT and NTEXT. Any other name is written unchanged, so 'varchar(50)' stays as
	 * given, and a null name throws NullPointerException from equalsIgnoreCase.
	 */
	public void formatDataType(String dataType) throws FormaterException {
		if(dataType.equalsIgnoreCase("BIGINT")){
			this.buffer.append("BIGINT");
		}else if(dataType.equalsIgnoreCase("BINARY")){
			this.buffer.append("BINARY");
		}else if(dataType.equalsIgnoreCase("BIT")){
			this.buffer.append("BIT");
		}else if(dataType.equalsIgnoreCase("CHAR")){
			this.buffer.append("CHAR");
		}else if(dataType.equalsIgnoreCase("DATETIME")){
			this.buffer.append("DATETIME");
		}else if(dataType.equalsIgnoreCase("DECIMAL")){
			this.buffer.append("DECIMAL");
		}else if(dataType.equalsIgnoreCase("FLOAT")){
			this.buffer.append("FLOAT");
		}else if(dataType.equalsIgnoreCase("IMAGE")){
			this.buffer.append("IMAGE");
		}else if(dataType.equalsIgnoreCase("INT")){
			this.buffer.append("INT");
		}else if(dataType.equalsIgnoreCase("MONEY")){
			this.buffer.append("MONEY");
		}else if(dataType.equalsIgnoreCase("NCHAR")){
			this.buffer.append("NCHAR");
		}else if(dataType.equalsIgnoreCase("NTEXT")){
			this.buffer.append("NTEXT");
		}else if(dataType.equalsIgnoreCase("NUMERIC")){
			this.buffer.append("NUMERIC");
		}else if(dataType.equalsIgnoreCase("NVARCHAR")){
			this.buffer.append("NVARCHAR");
		}else if(dataType.equalsIgnoreCase("REAL")){
			this.buffer.append("REAL");
		}else if(dataType.equalsIgnoreCase("SMALLDATETIME")){
			this.buffer.append("SMALLDATETIME");
		}else if(dataType.equalsIgnoreCase("SMALLINT")){
			this.buffer.append("SMALLINT");
		}else if(dataType.equalsIgnoreCase("SMALLMONEY")){
			this.buffer.append("SMALLMONEY");
		}else if(dataType.equalsIgnoreCase("SQL_VARIANT")){
			this.buffer.append("SQL_VARIANT");
		}else if(dataType.equalsIgnoreCase("TEXT")){
			this.buffer.append("TEXT");
		}else if(dataType.equalsIgnoreCase("TIMESTAMP")){
			this.buffer.append("TIMESTAMP");
		}else if(dataType.equalsIgnoreCase("TINYINT")){
			this.buffer.append("TINYINT");
		}else if(dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")){
			this.buffer.append("UNIQUEIDENTIFIER");
		}else if(dataType.equalsIgnoreCase("VARCHAR")){
			this.buffer.append("VARCHAR");
		}else if(dataType.equalsIgnoreCase("VARBINARY")){
			this.buffer.append("VARBINARY");
		}else if(dataType.equalsIgnoreCase("BLOB")){
			this.buffer.append("IMAGE");
		}else if(dataType.equalsIgnoreCase("CLOB")){
			this.buffer.append("TEXT");
		}else if(dataType.equalsIgnoreCase("NCLOB")){
			this.buffer.append("NTEXT");
		}else{
			this.buffer.append(dataType);
		}
		
	}

	/**
	 * Maps 'Y' to 1 and 'N' to 0, ignoring case; any other text throws NotSupportedException,
	 * which is unchecked since the method declares no exception. The caller has already checked
	 * that the right side is a string literal before the cast.
	 */
	protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr){		
		SqlCharExpr charExpr = (SqlCharExpr) expr.right;
		if(charExpr.text.equalsIgnoreCase("Y")){
			buffer.append("1");
		}else if(charExpr.text.equalsIgnoreCase("N")){
			buffer.append("0");
		}else{
			throw new NotSupportedException("unexpected expression: " + expr.toString());
		}
	}
	/**
	 * 输出 SQL Server 的 Identity(int,1,1) 自增列函数
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
		this.buffer.append(" Identity(int,1,1) ");
	}

}

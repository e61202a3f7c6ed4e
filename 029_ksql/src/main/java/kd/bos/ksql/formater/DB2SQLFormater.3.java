package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.ksql.KSqlUtil;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Formats KSQL statements for DB2. It uses FETCH FIRST for limits, ROW_NUMBER() for row numbering,
 * SYSDUMMY1 for selects without a table, G'' literals for national strings, and DB2 catalog column
 * names for the KSQL system-table tokens.
 */
public class DB2SQLFormater extends SQLFormater
{ 
	protected void formatSelectBase(SqlSelectBase select,boolean hasRowNum) throws FormaterException 
     { 
         if(select instanceof SqlSelect) 
        	 formatSelect((SqlSelect)select,hasRowNum);

         else if(select instanceof SqlUnionSelect) 
         { 
           SqlUnionSelect unionSelect=(SqlUnionSelect)select; 
           // A nested union is wrapped in parentheses only when its option differs from this one.
           // In (a UNION ALL b) UNION c, dropping the brackets would regroup the operands and
           // change which duplicates are removed. Same-option chains stay flat.
           if((unionSelect.left instanceof SqlUnionSelect) && 
              (((SqlUnionSelect)unionSelect.left).option!=unionSelect.option)) 
           { 
             buffer.append('(');
             formatSelectBase(unionSelect.left);
             buffer.append(')');
           } 
           else 
        	 handleSqlSelectInUnionSelect(unionSelect.left);

           // Option 0 means UNION and option 1 means UNION ALL. Any other value fails here, after
           // the left side has already been written to the buffer.
           if(unionSelect.option==0) 
        	 buffer.append(" UNION "); 

           else if(unionSelect.option==1) 
        	 buffer.append(" UNION ALL "); 

           else 
        	 throw new FormaterException("Eorr Union Option."); 


           if((unionSelect.right instanceof SqlUnionSelect) && 
              (((SqlUnionSelect)unionSelect.right).option!=unionSelect.option)) 
           { 
        	 buffer.append('(');
        	 formatSelectBase(unionSelect.right);
        	 buffer.append(')');
           } 
           else 
        	 handleSqlSelectInUnionSelect(unionSelect.right);

           // The ORDER BY of a union is written once, after both operands, so it sorts the
           // combined result.
           if(unionSelect.orderBy.size()==0) 
        	 return; 

           buffer.append(" ORDER BY "); 

           boolean separate=false; 
           for(Iterator iterator=unionSelect.orderBy.iterator();iterator.hasNext();) 
           { 
        	 if(separate) 
        	   buffer.append(", "); 
        		 
        	 //以下代码用于处理中文排序问题
        	 //=============================================
        	 SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
        	 
     	        // Chinese ordering applies only when the item's mode is not -1 and ICU is enabled
     	        // for DB2. Only mode 2 wraps the expression; other modes write it plain. The
     	        // opening function name and the closing collation argument are chosen by the same
     	        // flag and must stay paired.
     	        if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
     	            if (orderByIterm.chineseOrderByMode == 2) {
     	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
     	            	    buffer.append("COLLATION_KEY_BIT (");
     	            	else 
     	            		buffer.append("ICU.SORTKEY(");
     	            }
        	        this.formatExpr(orderByIterm.expr);
        	        
        	        if (orderByIterm.chineseOrderByMode == 2) {
        	        	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
        	        		buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
        	            else 
        	            	buffer.append(",'LZH_KPINYIN')");
        	        } 
        	        
        	 } else {
                 this.formatExpr(orderByIterm.expr);
             }

             // Mode 0 gives ASC; every other value gives DESC.
             if(orderByIterm.mode==0) 
            	 buffer.append(" ASC"); 

             else 
            	 buffer.append(" DESC"); 

             separate=true; 
        	 //=============================================
           } 
           return;
         } 
    } 
      
    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException 
    { 
    	formatSelect(select,false);
    }
    
    /**
     * When hasRowNum is true, the ORDER BY goes into ROW_NUMBER() OVER(...) AS KSQL_SEQ and is not
     * repeated at the end. With DISTINCT, the distinct rows go into derived table KSQL_V1, so
     * numbering runs over rows that are already de-duplicated.
     */
    protected void formatSelect(SqlSelect select,boolean hasRowNum) throws FormaterException
    { 
    	//use schema
    	String schema = "DB2ADMIN";
    	// The schema defaults to DB2ADMIN. It is only used in the CREATOR filter added for catalog
    	// queries.
    	if (options != null && options.getDbSchema() != null) schema = options.getDbSchema();
    	
    	boolean chineseOrder = false;
    	
    	// A SELECT ... INTO becomes two statements: CREATE TABLE t AS (select) WITH NO DATA, then
    	// INSERT INTO t with the same select. The parenthesis opened here is closed further down.
    	if(select.into!=null) 
        { 
  	      buffer.append("CREATE TABLE "); 
  	      buffer.append(select.into.new_table); 
  	      buffer.append(" AS ("); 
        } 
    	
        //hierarchical query
        if(select.hierarchicalQueryClause != null) 
      	formatHierarchicalSelect(select); 
        
        else 
        { 
          buffer.append("SELECT "); 

          if(hasRowNum) 
          { 
            buffer.append("ROW_NUMBER() OVER("); 

            // If the orderBy list is empty, this writes OVER() with no ORDER BY.
            boolean separate=false; 
            for(Iterator iterator=select.orderBy.iterator();iterator.hasNext();) 
            { 
              buffer.append(separate?", ":"ORDER BY "); 
              //以下代码用于处理中文排序问题
              //========================================
              SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
              
              if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
       	            if (orderByIterm.chineseOrderByMode == 2) {
       	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
       	            	    buffer.append("COLLATION_KEY_BIT (");
       	            	else 
       	            		buffer.append("ICU.SORTKEY(");
       	            }
              
               this.formatExpr(orderByIterm.expr);
              
               if (orderByIterm.chineseOrderByMode == 2) {
            	   if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
            		   buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
            	   else 
            		   buffer.append(",'LZH_KPINYIN')");
               }      
              } else {
                  this.formatExpr(orderByIterm.expr);
              }
                  
              if(orderByIterm.mode==0) 
                 buffer.append(" ASC"); 

              else 
                 buffer.append(" DESC"); 

              separate=true; 
              //========================================
            } 

            // The trailing ", " lets the select list follow KSQL_SEQ directly when there is no
            // DISTINCT.
            buffer.append(") AS KSQL_SEQ, "); 

            // distinct is 1 for DISTINCT and 0 for none. Any other value throws.
            if(select.distinct==1) 
               buffer.append(" KSQL_V1.* FROM ( SELECT DISTINCT "); 
            else if(select.distinct==0) 
            { 
            	DisCardUtil.discard();
            }else throw new FormaterException("distinct option not support."); 

          }// end has row num 
          else 
          { 
            if(select.distinct==1) 
            { 
            	// An ORDER BY on a SELECT DISTINCT may only use expressions from the select list,
            	// and the sort-key wrapper is not one. The distinct query is therefore wrapped in
            	// KSQL_V2 and sorted from outside.
            	chineseOrder = this.checkHaveChineseOrderBy(select.orderBy);
            	if(chineseOrder) 
            		buffer.append("KSQL_V2.* FROM ( SELECT DISTINCT ");
            	else
            		buffer.append("DISTINCT ");
            }
            else if(select.distinct==0) 
            { 
            	DisCardUtil.discard();
            }else throw new FormaterException("distinct option not support."); 

          }// end does not need row num 

          boolean separate=false; 
          //标识当前SELECT是否为查询系统表
          boolean sysTableFlag = false;
          boolean sysIndexFlag = false;
          boolean sysConstraintFlag = false;

          for(Iterator iterator=select.selectList.iterator();iterator.hasNext();) 
          { 
            if(separate) 
               buffer.append(", "); 
            SqlSelectItem item=(SqlSelectItem)iterator.next(); 
            
            // A KSQL token column gets the token itself as its alias, so the catalog column it is
            // renamed to below still returns under the token name. The alias is written back into
            // the item. If the same item is formatted again, it already has an alias, and none of
            // these flags are set.
            if(item.expr instanceof SqlIdentifierExpr) { 
              if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_NAME.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_TABNAME.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_TYPE.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_LENGTH.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_NULLABLE.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_DEFAULT.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value) && item.alias == null) {
            	item.alias = Token.TABNAME.value;
            	sysTableFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CREATETIME.value;
              	sysTableFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value) && item.alias == null) {
            	item.alias = Token.INDNAME.value;  
              	sysIndexFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_NAME.value;
              	sysConstraintFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_TABNAME.value;
              	sysConstraintFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_TYPE.value;
              	sysConstraintFlag = true;
              }
            }
            
            // Aggregate arguments are renamed in place to catalog columns. The tree keeps the new
            // names, and no system flag is set for them.
            if(item.expr instanceof SqlAggregateExpr) { 
            	
            	List TparamList = ((SqlAggregateExpr)item.expr).paramList;
                Iterator paramListItor = TparamList.iterator(); 
                while(paramListItor.hasNext()) {
                	SqlExpr param = (SqlExpr) paramListItor.next();  
                  
                  if(param instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                    	((SqlIdentifierExpr) param).value = "CTIME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "TBNAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    	((SqlIdentifierExpr) param).value = "CONSTRAINTYP";
                    }
                  } 
                }
            }
            // A bare NULL in a DB2 select list has no type. This CASE form always yields NULL but
            // gives the column one.
            if(item.expr instanceof SqlNullExpr) 
            { 
               buffer.append("CASE 1 WHEN 1 THEN NULL ELSE 'Stupid DB2!' END"); 

               if(item.alias!=null && item.alias.length()!=0) 
               { 
                 buffer.append(" "); 
                 buffer.append(item.alias.toUpperCase()); 
               } // has alias 
            }else{    
              if(item.alias!=null && item.alias.length()!=0) 
              {
            	// Several tokens map to one catalog column: column, table, index and constraint
            	// names all become NAME; create time becomes CTIME; constraint table becomes
            	// TBNAME; constraint type becomes CONSTRAINTYP. The other KSQL_COL tokens keep
            	// their text.
            	if(item.expr instanceof SqlIdentifierExpr) { 
                  if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                	  //特殊处理理
                	  SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                      columnNameExpr.value = "NAME";
                	  this.formatExpr(columnNameExpr);
                  } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                	  this.formatExpr(tableNameExpr);
                  } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CTIME";
                	  this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "TBNAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CONSTRAINTYP";
                      this.formatExpr(tableNameExpr);
                  } else this.formatExpr(item.expr);
            	} else this.formatExpr(item.expr);
            	 
                buffer.append(" "); 
                buffer.append(item.alias.toUpperCase()); 
              } // has alias 
              else 
              {
            	if(item.expr instanceof SqlIdentifierExpr) { 
                  if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                	  //特殊处理理
                	  SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                      columnNameExpr.value = "NAME";
                	  this.formatExpr(columnNameExpr,false);
            	  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CTIME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "TBNAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CONSTRAINTYP";
                      this.formatExpr(tableNameExpr,false);
                  } else this.formatExpr(item.expr,false);
            	} else this.formatExpr(item.expr,false);
                        
              } // no alias 
            }

            separate=true; 
          } 


          if(select.into != null) { 
            DisCardUtil.discard();
          } 


          // DB2 requires a FROM clause, so a select without a table reads from the one-row
          // SYSDUMMY1.
          if(select.tableSource!=null) 
          { 
        	buffer.append(" FROM "); 
        	formatTableSource(select.tableSource);
          }else 
          { 
        	buffer.append(" FROM ").append(sysSchema("SYSDUMMY1")).append(".SYSDUMMY1"); 
          } 

          if(select.condition!=null) 
          { 
            buffer.append(" WHERE "); 
            // The catalog filter comes before the user condition. Table queries are limited to the
            // schema's tables ('T') and views ('V'). Index queries are limited by CREATOR only.
            // Constraint queries get no extra filter.
            if (sysTableFlag) {
            	buffer.append("CREATOR='").append(schema).append("' AND (TYPE ='T' OR TYPE ='V') AND ");
            } else if(sysIndexFlag){
            	buffer.append("CREATOR='").append(schema).append("' AND ");
            } else if(sysConstraintFlag){
            	DisCardUtil.discard();
            }
            this.formatExpr(select.condition); 
          }
          else if (sysTableFlag) {
        	  buffer.append(" WHERE CREATOR='").append(schema).append("' AND (TYPE='T' OR TYPE='V')");
          } else if(sysIndexFlag){
          	  buffer.append(" WHERE CREATOR='").append(schema).append("'");
          } else if(sysConstraintFlag){
          	DisCardUtil.discard();
          }

          if(select.groupBy.size()!=0) 
          { 
            buffer.append(" GROUP BY "); 
             
            // ROLLUP wraps the whole GROUP BY list, not single columns.
            if(select.hasWithRollUp==true) 
              buffer.append("ROLLUP("); 
             
             
            separate=false; 
            for(Iterator iterator=select.groupBy.iterator();iterator.hasNext();) 
            { 
              if(separate) 
                 buffer.append(", "); 
                  
              SqlExpr expr=(SqlExpr)iterator.next(); 
              this.formatExpr(expr); 
               
             separate=true; 
            } 
            
            if(select.hasWithRollUp==true) 
              buffer.append(")"); 
            
          } 

          if(select.having!=null) 
          { 
            buffer.append(" HAVING "); 
            this.formatExpr(select.having); 

          } 
          
          // KSQL_V2 is closed after HAVING and before ORDER BY, so the sort-key ORDER BY applies
          // to the outer query.
          if (chineseOrder && select.distinct == 1) {
        	  buffer.append(") KSQL_V2");
          }

          // With row numbering, the ordering is already inside OVER(), so no outer ORDER BY is
          // written.
          if(select.orderBy.size()!=0 && hasRowNum==false) 
          { 
            buffer.append(" ORDER BY "); 

            separate=false; 
            for(Iterator iterator=select.orderBy.iterator();iterator.hasNext();) 
            { 
              if(separate) 
                 buffer.append(", "); 
                 
              //以下代码用于处理中文排序问题
              //=========================================
              SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
              
              if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
       	            if (orderByIterm.chineseOrderByMode == 2) {
       	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
       	            	    buffer.append("COLLATION_KEY_BIT (");
       	            	else 
       	            		buffer.append("ICU.SORTKEY(");
       	            }
              
               this.formatExpr(orderByIterm.expr);
              
               if (orderByIterm.chineseOrderByMode == 2) {
            	   if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
            		   buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
            	   else 
            		   buffer.append(",'LZH_KPINYIN')");
               }      
              } else {
                  this.formatExpr(orderByIterm.expr);
              }
                  
              if(orderByIterm.mode==0) 
                 buffer.append(" ASC"); 

              else 
                 buffer.append(" DESC");  

              separate=true; 
              //=========================================
            } 
          } 


          if(select.limit!=null) 
          { 
          // A row count of 1 gives "FETCH FIRST 1 ROW ONLY". A count of 20 gives "FETCH FIRST 20
          // ROWS ONLY".
          if(select.limit.rowCount == 1)
        	  buffer.append(" FETCH FIRST 1 ROW ONLY");
          else{
        	  buffer.append(" FETCH FIRST "); 
        	  buffer.append(select.limit.rowCount); 
        	  buffer.append(" ROWS ONLY");
          	}
          } 

          Map optionMap; 
          if((optionMap=select.getOptionMapDirect())!=null) 
          { 
            if(optionMap.containsKey("FOR UPDATE")) 
            { 
              buffer.append(" FOR UPDATE"); 
            } 

            // A FAST key with a null value means one row. A non-Integer value throws
            // ClassCastException on the cast.
            if(optionMap.containsKey("FAST")) 
            { 
            	  Integer val=(Integer)optionMap.get("FAST");
            	  if(val==null) 
                  {
            		buffer.append(" OPTIMIZE FOR 1 ROW"); 
                  }
            	  else {
            		  buffer.append(" OPTIMIZE FOR ");
            		  if(val.intValue()==1) 
            			 buffer.append("1 ROW"); 
            		  else{
            			 buffer.append(val); 
            			 buffer.append(" ROWS");
            		  	}
            	  }
               
            } 
          } 

          // FETCH FIRST and the options above end up inside the CREATE TABLE parentheses, because
          // they are written before this closing bracket.
          if(select.into!=null) 
          { 
        	//insert the data  
            buffer.append(")");
            buffer.append(" WITH NO DATA;\r\n");
            
            // The copy keeps the original table source alias, so the INSERT's select refers to the
            // same alias.
            SqlSelect select_clone = (SqlSelect)select.clone();
            if(select_clone.tableSource != null && select.tableSource != null)
            	select_clone.tableSource.alias = select.tableSource.alias;
            
            // into must be cleared before the recursive call. Otherwise formatting the copy would
            // emit CREATE TABLE again and recurse without end.
            select_clone.into = null;

            buffer.append("INSERT INTO ");
            buffer.append(select.into.new_table); 
            buffer.append(" "); 
            this.formatSelect(select_clone,false); 
            buffer.append(";");
          } 
          
          // KSQL_V1 is closed last, after FETCH, the options and any INSERT text.
          if(hasRowNum==true && select.distinct == 1)  
          { 
        	buffer.append(") KSQL_V1");
          } 

        } 
    }

    
    @Override
    protected void formatNChar(SqlNCharExpr expr) throws FormaterException 
    { 
    	// Writes the text as a DB2 graphic string literal, G'text'. The text is appended unchanged
    	// between the quotes.
    	buffer.append("G'"); 
    	buffer.append(expr.text); 
    	buffer.append("'"); 
    }
    
    /**
     * Adds " IN tablespace" only when the name is non-null and non-empty. Otherwise nothing is
     * written.
     */
    protected final void formatTableSpace(String tableSpace) 
    { 
      //add tablespace 
      if(tableSpace!=null) 
      { 
        if(tableSpace.length()>0) 
        { 
  	      buffer.append(" IN "); 
  	      buffer.append(tableSpace); 
        } 
      } 

    }
}

/*
 * Splits a single-row INSERT that names its columns into statements aimed at one physical sharding
 * table. mapParamsGroups turns the column list and the bound parameters into one ParamsGroup and
 * fills insertFields. sharding then marks every sharding-field key as effective and asks the
 * strategy for exactly one target table, retrying under the hint's tables when several come back.
 * genSQL rebuilds the INSERT for that table. For a group child table whose main table declares
 * index names, each insert is followed by an UPDATE of the main table's PK table. mapParamsGroups
 * must run before genSQL, because genSQL reads the insertFields it fills.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 拆分规则: 使用Insert into t(c1,c2...) values(...) 语法, 须指定列
 * 
 */
public class InsertShardingSQL extends DMLShardingSQL{
	/**
	 * 要写入的字段，字段名称已转换为小写
	 */
	private String[] insertFields;
	
	public InsertShardingSQL(StatementInfo stmtInfo){
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		// Fills insertFields as a side effect. It throws when the INSERT has no column list or
		// when the parameter count differs from the column count.
		List<ParamsGroup> pgs = mapParamsGroups();
		
		Set<String> shardingFieldSet=new HashSet<String>(Arrays.asList(strategy.getConfig().getShardingFields()));
		for(ParamsGroup pg:pgs){
			for(ParamsGroup.ParameterKey key:pg.keys()){
				// Matching is by exact string, and the keys carry the lowercased column names.
				if(shardingFieldSet.contains(key.field)){
					key.setShardingEffective(true);	//insert的所有分片字段都有效
				}
			}
		}
		List<ShardingSQL> ret=new ArrayList<ShardingSQL>();
		for(ParamsGroup pg:pgs){
			// Each parameter group must resolve to exactly one table. Zero tables is an error, and
			// more than one triggers a second pass restricted to the tables named by the sharding
			// hint.
			ShardingGroupTable[] groups=strategy.shardingGroups(pg,true);
			if(groups.length!=1){
				String msg="Insert sharding failed: ";
				if(groups.length==0){
					throw new XdbException(msg+" found none sharding table index.");
				}
				//拆分出多个表时，限定为hint指定的分片表后重新拆分
				Set<String> hintShardingTableSet=new HashSet<String>();
				ShardingHintContext sc=groups[0].getShardingHintContext();
				// The hint's sharding indexes are mapped to physical table names through
				// TableName.getShardingTable.
				long[] shardingIndex=groups[0].getShardingHintContext().tryShardingIndex(strategy.getConfig());
				boolean skipHint=sc.isSkipHint();
				ShardingContext shardingContext=ShardingContext.get();
				// The skip-hint flag and the context's hint tables are changed only for the second
				// pass. The finally block restores the previous flag and clears the hint tables,
				// so they do not carry into later sharding calls.
				try{
					sc.setSkipHint(true);
					TableName tn=TableName.of(strategy.getConfig().getTable());
					String[] hintShardingTables=new String[shardingIndex.length];
					for(int i=0;i<shardingIndex.length;i++) {
						hintShardingTables[i]=tn.getShardingTable(shardingIndex[i]);
					}
					hintShardingTableSet.addAll(Arrays.asList(hintShardingTables));
					shardingContext.setHintShardingTables(strategy,hintShardingTables);
					groups=strategy.shardingGroups(pg,true);
				}finally{
					sc.setSkipHint(skipHint);	//恢复sharding hint
					shardingContext.setHintShardingTables(strategy,null);
				}
				// The hint-restricted pass must also yield exactly one table; otherwise the error
				// lists the hint tables.
				if(groups.length!=1){
					if(groups.length==0){
						throw new XdbException(msg+" found none sharding table index.");
					}
					throw new XdbException(msg+" found more than one sharding table "+hintShardingTableSet+
							(sc==null?"":", in sharding hint="+sc)+'.');
				}
				// The table chosen on the second pass must be one of the hint tables; otherwise
				// the sharding values led outside the hint set.
				if(!hintShardingTableSet.contains(groups[0].getShardingTable())) {
					throw new XdbException(msg+", sharding data has been changed while re-sharding:"+
							hintShardingTableSet+"->"+groups[0].getShardingTable()+
							(sc==null?"":", in sharding hint="+sc)+'.');
				}
			}
			// After the checks above, groups holds exactly one entry here.
			for(ShardingGroupTable group:groups){
				SQLInfo sqlInfo=genSQL(group,null, shardingSourceTable);
				ret.add(new FinalShardingSQL(sqlInfo,group.getShardingTable()));
				//检查group表是否有索引
				if(strategy.getConfig() instanceof ChildrenTableConfig) {
					ChildrenTableConfig cc=(ChildrenTableConfig)strategy.getConfig();
					if (cc.isGroupTableConfig() && cc.getParent() instanceof MainTableConfig) {
						MainTableConfig mc = (MainTableConfig) cc.getParent();
						Set<String> indexNameSet = mc.getOptions().getIndexNameSet();
						if (indexNameSet.isEmpty())
							continue;
						String pkField = ((AbstractShardingStrategy) mc.getShardingStrategy()).getPKField();
						ShardingFieldValue pkFV = null;
						List<ShardingFieldValue> indexFV = new ArrayList<ShardingFieldValue>();
						// Collects the values of every field in the index-name set and the first
						// value found for the main strategy's PK field.
						for (ShardingFieldValue fv : group.getFieldValues()) {
							if (indexNameSet.contains(fv.getField()))
								indexFV.add(fv);
							if (pkFV == null && pkField.equals(fv.getField())) {
								pkFV = fv;
							}
						}
						// Without indexed values or a PK value there is no row to update, so no
						// UPDATE is emitted.
						if (indexFV.isEmpty() || pkFV == null)
							continue;
						TableName tn=TableName.of(mc.getTable());
						
						// The last slot holds the PK value. For example, index fields f1 and f2
						// give "UPDATE <pk table> SET f1=?,f2=? WHERE FPK=?" with params [v1, v2,
						// pk].
						Object[] ps = new Object[indexFV.size() + 1];
						StringBuilder updateIndexSQL = new StringBuilder(64);
						updateIndexSQL.append("/*dialect*/UPDATE ").append(tn.getPKTable()).append(" SET ");
						int n=indexFV.size();
						for(int i=0;i<n;i++){
							if(i>0)
								updateIndexSQL.append(',');
							updateIndexSQL.append(indexFV.get(i).getField()).append('=').append('?');
							// Only the first value of each field is used; an INSERT supplies one
							// value per column.
							ps[i]=indexFV.get(i).getValues().get(0);
						}
						updateIndexSQL.append(" WHERE FPK=?");
						ps[ps.length-1]=pkFV.getValues().get(0);
						
						SQLInfo si=new SQLInfo(updateIndexSQL.toString(), ps, true);
						// Added after its INSERT, so the result keeps each insert followed by its
						// index update.
						ret.add(new FinalShardingSQL(si,tn.getPKTable()));
					}
				}
			}
		}
		return ret.toArray(new ShardingSQL[ret.size()]);
	}
	
	/**
	 * Builds the single parameter group for the INSERT: column j is paired with parameter j as an
	 * equality value. Only one row per statement is handled.
	 */
	private List<ParamsGroup> mapParamsGroups(){
		SQLInsertStatement stmt=(SQLInsertStatement)this.getStatementInfo().getSQLStatement();
		List<SQLExpr> columns=stmt.getColumns();
		Object[] params=stmtInfo.getSQLInfo().getParams();
		if(columns.size()==0){
			throw new IllegalArgumentException(BosRes.get("bos-xdb","InsertShardingSQL_0","Insert语句中须指定列:{0} ",getSQLInfo().getSql()));
		}
		insertFields=new String[columns.size()];
		int i=0;
		for(SQLExpr column:columns){
			// Names are lowercased here, so genSQL writes lowercase column names and looks values
			// up by those same names.
			insertFields[i++]=column.toString().toLowerCase();
		}
		// Values must all be placeholders: three columns need exactly three parameters, and an
		// empty parameter array is always rejected.
		if(params.length==0 || params.length!=insertFields.length){
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "InsertShardingSQL_1", "Insert参数不正确:{0} ",stmtInfo.getSQLInfo().getSql()+", "+Arrays.asList(params)));
		}
		List<ParamsGroup> maps=new ArrayList<ParamsGroup>(1);
		//目前只支持一条insert
		ParamsGroup group=new ParamsGroup(insertFields.length,StatementType.insert,stmtInfo.getSQLInfo());
		for(int j=0;j<insertFields.length;j++){
			group.add(insertFields[j], 0, params[j], j, FilterType.eq, columns.get(j), stmtInfo.getTableInfos().get(0).getSQLTableSource());
		}
		maps.add(group);
		return maps;
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group,List<ConditionInfo> allCI,TableInfo shardingSourceTable) {
		String shardingTable=group.getShardingTable();
		StringBuilder sql=new StringBuilder();
		sql.append("INSERT INTO ").append(shardingTable).append('(');
		for(String field:insertFields){
			sql.append(field).append(',');
		}
		// Replaces the trailing comma with ')'. insertFields is never empty here, because
		// mapParamsGroups rejects an empty column list.
		sql.setCharAt(sql.length()-1, ')');
		sql.append(" VALUES(");
		for(int i=0;i<insertFields.length;i++){
			sql.append("?,");
		}
		sql.setCharAt(sql.length()-1, ')');
		Object[] params=new Object[insertFields.length];
		Map<String,Object> valueMap=new HashMap<String,Object>(insertFields.length);
		for(ShardingFieldValue key:group.getFieldValues()){
			valueMap.put(key.getField(), key.getValues().get(0));
		}
		int i=0;
		for(String field:insertFields){
			params[i++]=valueMap.get(field); 
		}
		SQLInfo ret=new SQLInfo(sql.toString(), params,true);
		// Carries the group's hint context onto the generated statement.
		ret.setShardingHintContext(group.getShardingHintContext());
		return ret;
	}
	
	@Override
	protected boolean isFullShardingValueRequired(){
		return true;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSupportOptimize() {
		return false;
	}
}

/*
 * Collects the values bound to each field reference of one statement, keyed by ParameterKey, which
 * pairs a lower-cased field name with a parameter position. add unpacks Iterable and array values
 * into the key's list, so an IN list gives several values under one key. Keys carry a
 * sharding-effective mark: reTestShardingEffectiveKeys hands the sharding fields to an externally
 * set EffectiveParametersTester, and shardingEffectiveKeys returns the marked keys.
 * asVarRefValueProvider turns the map into a position-to-value lookup.
 */
package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.condition.EffectiveParametersTester;

/**
 *
 * 参数组
 * 
 *
 */
public class ParamsGroup {
	private final StatementType statementType;
	private final SQLInfo sqlInfo;
	private Map<ParameterKey, List<Object>> paramMap;
	private EffectiveParametersTester tester;
	private AlwaysValue alwaysValue;
	/**
	 * Identity is field plus posIndex only. paramsFromPos, filterType, expr and owner ride along
	 * but are ignored by equals and hashCode, so lookups can pass nulls for them.
	 */
	public static class ParameterKey implements Comparable<ParameterKey> {
		public final String field;
		public final int posIndex;
		public final int paramsFromPos;
		private boolean shardingEffective;
		private final FilterType filterType;
		private final SQLObject owner;
		private final SQLExpr expr;
		private final int hashCode;
		public ParameterKey(String field, int paramsFromPos, int posIndex,
				FilterType filterType, SQLExpr expr,SQLObject owner) {
			super();
			this.field = field.toLowerCase();
			this.paramsFromPos = paramsFromPos;
			this.posIndex = posIndex;
			this.filterType = filterType;
			this.expr = expr;
			this.owner = owner;
			// Built from the same two parts equals compares. For example, posIndex 3 and field
			// "id" hash the string "35id".
			hashCode = (posIndex + 32 + this.field).hashCode();
		}
		
		public SQLExpr getSQLExpr() {
			return expr;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(null != obj) {
				ParameterKey k = (ParameterKey) obj;
				return field.equals(k.field) && posIndex == k.posIndex;
			}
			return false;
		}

		@Override
		public int hashCode() {			
			return hashCode;
		}
		
		public void setShardingEffective(boolean b) {
			shardingEffective = b; 
		}
		
		public boolean isShardingEffective() {
			return shardingEffective;
		}

		public FilterType getFilterType() {
			return filterType;
		}

		public SQLObject getOwner() {
			return owner;
		}
		
		public int getParameterPositionIndex() {
			return posIndex;
		}
		
		@Override
		public String toString() {
			return String.valueOf(posIndex) + '#' + field;
		}

		@Override
		public int compareTo(ParameterKey o) {
			// Orders by hash value, not by position or name.
			return hashCode() - o.hashCode();
		}
	}
	
	public ParamsGroup(StatementType statementType, SQLInfo sqlInfo) {
		this(2, statementType, sqlInfo);
	}
	
	public ParamsGroup(int initSize, StatementType statementType, SQLInfo sqlInfo) {
		paramMap = new HashMap<>(initSize);
		this.statementType = statementType;
		this.sqlInfo = sqlInfo;
	}
	
	public StatementType getStatementType(){
		return statementType;
	}
	
	public SQLInfo getSqlInfo() {
		return sqlInfo;
	}

	public ParameterKey add(String field, int paramsFromPos, Object value, 
			int posIndex, FilterType filterType, SQLExpr expr, SQLObject owner) {
		ParameterKey key = new ParameterKey(field, paramsFromPos,
				posIndex, filterType, expr, owner);
		// If the field and position already exist, values append to the existing list and the map
		// keeps its first key object. The newly built key is still what gets returned.
		List<Object> vs = paramMap.computeIfAbsent(key,k->new ArrayList<>());
		if(value instanceof Iterable) {
			Iterable<Object> iter = (Iterable<Object>)value;
			iter.forEach(new Consumer<Object>(){
				@Override
				public void accept(Object value) {
					vs.add(value);
				}});
		}else if(value != null && value.getClass().isArray()) {
			int n = Array.getLength(value);
			for(int i=0;i<n; i++)
				vs.add(Array.get(value, i));
		}else {
			// A null value is stored as one null element.
			vs.add(value);
		}
		return key;
	}
	
	/**
	 * A throwaway key is enough because only field and position matter, and the constructor
	 * lower-cases field.
	 */
	public List<Object> get(String field, int posIndex) {
		return paramMap.get(new ParameterKey(field, 0, posIndex, null, null, null));
	}

	public List<Object> get(ParameterKey k) {
		return paramMap.get(k);
	}

	public Set<ParameterKey> keys() {
		return paramMap.keySet();
	}

	public Set<ParameterKey> shardingEffectiveKeys() {
		Set<ParameterKey> set = new HashSet<>();
		for(ParameterKey k : paramMap.keySet()) {
			if(k.isShardingEffective())
				set.add(k);
		}
		
		return set;	
	}
	
	public Set<ParameterKey> keys(String field) {
		Set<ParameterKey> set = new HashSet<>();
		for(ParameterKey k : paramMap.keySet()) {
			// Compares against the stored lower-cased name, so field must be lower case to match.
			if(field.equals(k.field))
				set.add(k);
		}
		
		return set;
	}

	/**
	 * Does nothing until setEffectiveParametersTester has been called.
	 */
	public void reTestShardingEffectiveKeys(String[] shardingFields) {
		if(tester != null)
			tester.testEffectiveParameters(shardingFields);
	}

	public void setEffectiveParametersTester(EffectiveParametersTester tester) {
		this.tester = tester;
	}
	
	public AlwaysValue getAlwaysValue() {
		return alwaysValue;
	}
	
	public void setAlwaysValue(AlwaysValue alwaysValue) {
		this.alwaysValue = alwaysValue;
	}
	
	@Override
	public String toString() {
		return paramMap.toString();
	}

	/**
	 * Each position maps to its single value when its list has one element, and to the whole list
	 * otherwise. For example, 3#id:[7] gives 3→7, and 4#id:[1,2] gives 4→[1,2]. The position map
	 * is built at call time, so keys added later are not visible.
	 */
	public Function<Integer, Object> asVarRefValueProvider() {
		Map<Integer, Object> pmap = new HashMap<Integer, Object>(paramMap.size());
		for(Map.Entry<ParameterKey, List<Object>> e : paramMap.entrySet()) {
			ParameterKey k = e.getKey();
			List<Object> vs = e.getValue();
			Object v;
			 if(vs.size() == 1) {
				 v = vs.get(0);
			 }else {
				 v = vs;
			 }
			 pmap.put(k.posIndex, v);
		}
		return k1 -> {
			return pmap.get(k1);
		};
	}

	public Map<ParameterKey, List<Object>> getParamMap() {
		return paramMap;
	}
}

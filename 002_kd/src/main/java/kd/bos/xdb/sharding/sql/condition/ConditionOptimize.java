/*
 * Narrows the values of IN parameters in a statement's parameter array by intersecting them with
 * the other filters on the same parameter keys. optimizeMergeIn gathers candidate values from
 * equality and IN parameters and builds one ValueFilter per usable key. It then applies every
 * filter in key order to the shared candidate set and writes the survivors back into each IN
 * parameter slot. Range filters go through compare, which declines to judge values of different
 * classes, so such values are kept.
 */
package kd.bos.xdb.sharding.sql.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

final class ConditionOptimize {
	
	/**
	 * Narrows the shared candidate set in place.
	 */
	private interface	ValueFilter{
		void filter(Set<Object> values);
	}
	
	private final StatementInfo stmtInfo;
	/**
	 * Each key gives a position in the statement's parameter array and the filter type applied
	 * there.
	 */
	private final List<ParamsGroup.ParameterKey> pks;
	/**
	 * Read only to build the message for an empty IN list.
	 */
	private final List<ConditionInfo> allCI;
	
	ConditionOptimize(StatementInfo stmtInfo,List<ParamsGroup.ParameterKey> pks,List<ConditionInfo> allCI){
		this.stmtInfo=stmtInfo;
		this.pks=pks;
		this.allCI=allCI;
	}
	
	void optimizeMergeIn(){
		// Does nothing unless at least one key is an IN range.
		boolean hasIn=false;
		for(ParamsGroup.ParameterKey pk:pks) {
			if(pk.getFilterType()==FilterType.in_range) {
				hasIn=true;
			}
		}
		if(!hasIn) {
			return;
		}
		Object[] params=stmtInfo.getSQLInfo().getParams();
		Set<Object> values=new HashSet<>(8);
		List<ValueFilter> filters=new ArrayList<>(8);
		List<Integer> inList=new ArrayList<>(2);
		for(ParamsGroup.ParameterKey pk:pks) {
			final int index=pk.getParameterPositionIndex();
			final Object param=params[index];
			FilterType filterType=pk.getFilterType();
			switch (filterType) {
			case eq:
						values.add(param);
						// An equality key both adds its value as a candidate and later keeps only
						// that value: IN (1,2,3) with = 2 leaves {2}.
						filters.add(vs->vs.removeIf(v->!Objects.equals(v,param)));
				break;
				
			case not_eq:
						filters.add(vs->vs.remove(param));
				break;
				
			case in_range:
						// The IN parameter must be an Object[]; its elements become candidates,
						// and its filter keeps only those.
						List<Object> ins=Arrays.asList((Object[])param);
						values.addAll(ins);
						filters.add(vs->vs.retainAll(ins));
						inList.add(index);
				break;
				
			case not_in_range:
						filters.add(vs->vs.removeAll(Arrays.asList((Object[])param)));
				break;
				
			case gt:{
					if(param==null) {
						break;
					}
					filters.add(vs->{
								// Iterates over a copy because the loop removes from the set it
								// walks. Values compare cannot judge are kept; with candidates
								// {1,5,9} and > 5, only 9 remains.
								for(Object v:new ArrayList<>(vs)) {
									Integer cp=compare(v,param);
									if(cp==null) {
										continue;
									}
									if(cp<=0) {
										vs.remove(v);
									}
								}
							});					
				break;
			}	
			case ge:{
					if(param==null) {
						break;
					}				
						filters.add(vs->{
								for(Object v:new ArrayList<>(vs)) {
									Integer cp=compare(v,param);
									if(cp==null) {
										continue;
									}
									if(cp<0) {
										vs.remove(v);
									}
								}
							});					
				break;
			}	
			case lt:{
					if(param==null) {
						break;
					}				
						filters.add(vs->{
								for(Object v:new ArrayList<>(vs)) {
									Integer cp=compare(v,param);
									if(cp==null) {
										continue;
									}
									if(cp>=0) {
										vs.remove(v);
									}
								}
							});					
				break;
			}	
			case le:{
					if(param==null) {
						break;
					}				
						filters.add(vs->{
								for(Object v:new ArrayList<>(vs)) {
									Integer cp=compare(v,param);
									if(cp==null) {
										continue;
									}
									if(cp>0) {
										vs.remove(v);
									}
								}
							});					
				break;
			}	
				
			case between_and:{
						// The upper bound sits in the parameter right after the lower one, under the
						// same expression; only the lower bound's key adds the filter.
						if(param==null || pks.stream().noneMatch(k->k.getParameterPositionIndex()==index+1 && k.getSQLExpr()==pk.getSQLExpr())) {
							break;
						}
						final Object param2=params[index+1];				
						// Removes values below the lower or above the upper bound; with bounds 2
						// and 5, candidates {1,3,7} leave {3}.
						filters.add(vs->{
									for(Object v:new ArrayList<>(vs)) {
										Integer cp1=compare(v,param);
										if(cp1!=null && cp1<0) {
											vs.remove(v);
											continue;
										}
										Integer cp2=compare(v,param2);
										if(cp2!=null && cp2>0) {
											vs.remove(v);
										}
									}
								});					
				break;
			}	
				
			case not_between_and:{
						if(param==null || pks.stream().noneMatch(k->k.getParameterPositionIndex()==index+1 && k.getSQLExpr()==pk.getSQLExpr())) {
							break;
						}
						final Object param2=params[index+1];				
						// Removes values inside the inclusive range; a value not comparable with
						// the lower bound is kept without checking the upper one.
						filters.add(vs->{
									for(Object v:new ArrayList<>(vs)) {
										Integer cp1=compare(v,param);
										if(cp1==null || cp1<0) {
											continue;
										}										
										Integer cp2=compare(v,param2);
										if(cp2!=null && cp2<=0) {
											vs.remove(v);
										}
									}
								});					
				break;
			}
			
			case like:
						try{
							// '_' becomes any single character and '%' any run; other characters match
							// themselves. If the pattern does not compile, no filter is added.
							String regex=Pattern.quote(String.valueOf(param)).replace("_", "\\E.\\Q").replace("%", "\\E.*\\Q");						
							// For 'ab%' the regex is \Qab\E.*\Q\E, which matches ab followed by
							// anything.
							final Pattern p=Pattern.compile(regex);
							filters.add(vs->vs.removeIf(v->{
										return !p.matcher(String.valueOf(v)).matches();
									}));
						}catch(Exception e){
							// not effect
							;
						}		
				break;
				
			case not_like:
						try{
							String regex=Pattern.quote(String.valueOf(param)).replace("_", "\\E.\\Q").replace("%", "\\E.*\\Q");						
							final Pattern p=Pattern.compile(regex);
							// Drops every candidate matching the pattern, the reverse of like.
							filters.add(vs->vs.removeIf(v->{
										return p.matcher(String.valueOf(v)).matches();
									}));
						}catch(Exception e){
							// not effect
							;
						}				
				break;
				
			default:
				break;			
			}			
		}
		if(inList.isEmpty()) {
			return;
		}
		// An IN key was seen but nothing became a candidate, as with a single empty IN array and
		// no equality key.
		if(values.isEmpty()) {
			throw new IllegalArgumentException("in parameter can not be empty: "+allCI.get(inList.get(0)).getSQLExpr());
		}
		// Taken before filtering so that a fully filtered set can fall back to a real candidate;
		// which value that is depends on HashSet iteration order.
		Object firstParameter=values.iterator().next();
		for(ValueFilter filter:filters) {
			filter.filter(values);
		}
		if(values.isEmpty()) {
			values.add(firstParameter);
		}
		// Every IN slot gets its own copy of the same narrowed array.
		for(int index:inList) {
			stmtInfo.getSQLInfo().getParams()[index]=values.toArray();
		}
		return;
	}
	
	/**
	 * Returns null when either value is null or their classes differ, such as Integer 5 against
	 * Long 5; otherwise the values must be Comparable.
	 */
	private Integer compare(Object obj1,Object obj2) {
		if(obj1==null||obj2==null) {
			return null;
		}
		if(obj1.getClass()!=obj2.getClass()) {
			return null;
		}
		return ((Comparable<Object>)obj1).compareTo(obj2);
	}
}

/*
 * Keeps a per-thread sharding hint: a target table plus conditions on its sharding fields, grouped
 * by field name. set pushes a context onto the thread-local and remembers the one it replaced, and
 * close restores that one, so contexts nest and must be closed in reverse order. tryShardingIndex
 * turns the conditions into an exercise query on the hint table, routes it through the sharding
 * engine and reads the shard index from each routed SQL. A context can also be written as an SQL
 * comment and parsed back. A barrier context, named table_barrier, carries no conditions and makes
 * lookups skip the hint.
 */
package kd.bos.xdb.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.SQLUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分库分表查询<em>“灯”</em>（Hint）：注释到查询SQL的SELECT后，执行该SQL将忽略SQL语句中的分片字段，
 *   <p>实际路由结果当前线程的Hint的数据库（<b>Sharding Index</b>）
 */
@SdkPublic
public final class ShardingHintContext implements AutoCloseable {
	/** 注释所使用的固定前缀 */
	private static final String prefix = "/*XDB:SHARDING:";
	/** 注释所使用的表遮挡 */
	private static final String table_barrier = "table_barrier";
	/** 注释所使用的分批分片遮挡 */
	private static final String batch_sharding = "batch_sharding";
	/** 注释所使用的固定后缀 */
	private static final String suffix = "*/";
	/** 注释内使用的键值对之间的分隔符 */
	static final char encode_delim = ':';

	/** 线程灯 */
	private static final ThreadLocal<ShardingHintContext> th = ThreadLocals.create();

	/** 表遮挡 */
	private final boolean barrier;
	/**  灯所针对的表 */
	private final String hintTable;
	/** 是否启用分批分片 */
	private boolean batchSharding;
	/** 查询条件 */
	private final Map<String, List<HintCondition>> cmap;
	/** 按分库分表配置缓存的用于计算分片索引的演练SQL */
	private final transient Map<ShardingConfig, SQLInfo> exerciseShardingSQLCache;
	/** 是否预先准备分片索引 */
	private transient boolean prepareShardingIndex;
	
	@Deprecated
	@SdkInternal
	public static ShardingHintContext create(String hintTable, ShardingHintCondition... hintConditions) {
		if(hintConditions == null || hintConditions.length==0) {
			// The cast gives the null a static type of HintCondition[], so the call binds to the
			// non-deprecated overload rather than back to this one.
			return create(hintTable, (HintCondition[])null);
		}
		HintCondition[] hs = new HintCondition[hintConditions.length];
		// Copying into a variable typed HintCondition[] makes the next call resolve to the
		// HintCondition overload; passing the original array would pick this more specific
		// overload again and recurse.
		System.arraycopy(hintConditions, 0, hs, 0, hs.length);
		return create(hintTable, hs);
	}
	@Deprecated
	@SdkInternal
	public static ShardingHintContext createAndSet(String hintTable, ShardingHintCondition... hintConditions) {
		ShardingHintContext ctx = create(hintTable, hintConditions);
		// set records whatever context was active, so the returned context has to be closed to put
		// that one back.
		ctx.set();
		return ctx;
	}
	
	/**
	 * 创建灯查询条件对象
	 * 
	 * @param hintTable 灯所针对的表
	 * @param hintConditions 灯查询条件
	 * @return 灯查询条件对象
	 */
	public static ShardingHintContext create(String hintTable, HintCondition... hintConditions) {
		return new ShardingHintContext(hintTable, hintConditions);
	}
	/**
	 * 创建灯查询条件对象并激活，注意该方法必须返回合理使用后立即关闭（释放），例如：
	 * <pre>
	 * try(ShardingHintContext ctx = createAndSet(hintTable, hintConditions)) {
	 *     ...
	 * }
	 * </pre>
	 * @param hintTable 灯所针对的表
	 * @param hintConditions 灯查询条件
	 * @return 灯查询条件对象
	 */
	public static ShardingHintContext createAndSet(String hintTable, HintCondition... hintConditions) {
		ShardingHintContext ctx = new ShardingHintContext(hintTable, hintConditions);
		ctx.set();
		return ctx;
	}
	
	/**
	 * 创建遮挡
	 * @return 遮挡内容
	 */
	@SdkInternal
	public static ShardingHintContext createBarrier() {
		// The constructor recognises this table name and sets barrier, leaving cmap and the SQL
		// cache null.
		return create(table_barrier, (HintCondition[])null);
	}
	@SdkInternal
	public static ShardingHintContext createBarrierAndSet() {
		return createAndSet(table_barrier, (HintCondition[])null);
	}
	
	/**
	 * 获取当前线程的灯查询条件对象
	 * 
	 * @return 当前线程的灯查询条件对象
	 */
	@SdkInternal
	public static ShardingHintContext get() {
		return th.get();
	}
	
	/** 判断表是否可加嵌套遮挡 */
	public static boolean canHintNestedIfExistsGroupHintTable(String groupHintTable) {
		// With no active context any table may take a nested hint, so the method falls through to
		// true. Example: the active hint is on a main table whose group tables include t_b; for
		// t_b the result is false.
		ShardingHintContext ctx = th.get();
		if(ctx!=null) {
			groupHintTable = groupHintTable.toLowerCase();
			ShardingConfig shardingConfig = XDBConfig.getShardingConfigProvider().getConfig(groupHintTable);
			if(shardingConfig==null) { //非分库分表表
				return false;
			}else if(shardingConfig instanceof MainTableConfig){
				return true; //和HintContext完全无关
			}
			//表相关的可加嵌套灯
			if(ctx.hintTable.equals(groupHintTable)) {
				return true;
			}
			//groupHintTable 的主表已加
			ShardingConfig ctxShardingConfig = XDBConfig.getShardingConfigProvider().getConfig(ctx.hintTable);
			if(ctxShardingConfig instanceof MainTableConfig) {
				if(((MainTableConfig)ctxShardingConfig).getGroupTables().contains(groupHintTable)) {
					return false; 
				}else {
					return true;
				}
			}else{
				// Reached when the active hint table is not a main-table config; climbing the
				// parents of groupHintTable forbids the nested hint if any ancestor is the active
				// hint's table.
				while(shardingConfig instanceof ChildrenTableConfig) {
					shardingConfig = ((ChildrenTableConfig)shardingConfig).getParent();
					if(shardingConfig==ctxShardingConfig || shardingConfig.getTable().equals(ctx.hintTable)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 灯查询条件
	 */
	@Deprecated
	@SdkInternal
	public static final class ShardingHintCondition extends HintCondition {
		
		/**
		 * 构造灯查询条件
		 * 
		 * @param field    字段名
		 * @param filterType 比较符
		 * @param value    字段值
		 */
		public ShardingHintCondition(String field, FilterType filterType, Object value) {
			super(field, filterType, value);
		}
	}
	
	
	private transient boolean cacheHintShardingIndex = true;
	private transient long[] cacheRet;
	private transient String shardingHint;
	/** 跳过HINT查找 */
	private transient boolean skipHint;
	private transient boolean usingHint;
	private transient ShardingHintContext parent;
	
	private ShardingHintContext(String hintTable, HintCondition... hintConditions) {
		// Lower-casing here lets every later comparison against lower-cased table names match
		// regardless of the caller's case.
		this.hintTable = hintTable.toLowerCase();
		barrier = table_barrier.equals(this.hintTable);
		if(barrier) {
			// Every method that reads cmap tests barrier first, because cmap stays null for a
			// barrier.
			this.cmap = null;
			this.exerciseShardingSQLCache = null;
		}else {
			this.cmap = new HashMap<>();
			this.exerciseShardingSQLCache = new HashMap<>();
			if (hintConditions != null) {
				// Several conditions on the same field share one list and are later joined with
				// and in the exercise query.
				for (HintCondition c : hintConditions) {
					List<HintCondition> list = cmap.get(c.field);
					if (list == null) {
						list = new ArrayList<>();
						cmap.put(c.field, list);
					}
					list.add(c);
				}
			}
		}
	}
	
	/**
	 * 激活灯查询条件
	 */
	public void set() {
		// parent is the context active before this call, or null; close puts it back.
		this.parent = th.get();
		th.set(this);
	}

	public ShardingHintContext prepareShardingIndex() {
		prepareShardingIndex = true;
		return this;
	}
	
	public boolean isPrepareShardingIndex() {
		return prepareShardingIndex;
	}
	
	@SdkInternal
	public boolean isBarrier() {
		return barrier;
	}
	
	@SdkInternal
	public boolean isSkipHint() {
		// A barrier always reports true, whatever skipHint holds.
		return skipHint || barrier;
	}
	@SdkInternal
	public void setSkipHint(boolean skipHint) {
		this.skipHint = skipHint;
	}
	public boolean isBatchShardingEnabled() {
		return batchSharding;
	}
	
	public void setBatchShardingEnabled(boolean batchSharding) {
		this.batchSharding = batchSharding;
	}

	/**
	 * 缓存灯索引
	 * 
	 * @param cacheHintShardingIndex 缓存标识
	 * @return 分库分表查询<em>“灯”</em>（Hint）
	 */
	@SdkInternal
	public ShardingHintContext cacheHintShardingIndex(boolean cacheHintShardingIndex) {
		this.cacheHintShardingIndex = cacheHintShardingIndex;
		return this;
	}

	@SdkInternal
	public boolean isHintForTable(String table) {
		table = table.toLowerCase();
		if(hintTable.equals(table)) {
			return true;
		}
		//子表向上查找父表是否为灯所指的表
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
		// An unsharded table has no config, so the loop does not run and the result is false
		// unless the name itself matched.
		while(config instanceof ChildrenTableConfig) {
			config = ((ChildrenTableConfig)config).getParent();
			if(config.getTable().equals(hintTable)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 返回对该配置生效的灯条件，无则返回<code>null</code>
	 */
	@SdkInternal
	public List<HintCondition> effectiveHintCondition(ShardingConfig config) {
		// barrier is tested before cmap.isEmpty because a barrier's cmap is null.
		if(barrier || skipHint || cmap.isEmpty())
			return null;
		if(!isConfigMatchHinttable(config)) {
			return null;
		}
		ShardingConfig hintConfig = findHintConfig();
		if (hintConfig == null) {
			return null;
		}
		// When the hint resolves to a different table, the conditions apply only to a child table
		// whose direct parent is that table and whose hint config uses IndexPKSpareStrategy.
		if(!hintConfig.getTable().equals(config.getTable())) {
			//表相关的条件还要合适
			if(!(config instanceof ChildrenTableConfig)) {
				return null;
			}
			ShardingConfig parentConfig = ((ChildrenTableConfig)config).getParent();
			if(!hintConfig.getTable().equals(parentConfig.getTable())) {
				return null;
			}
			if(!(hintConfig.getShardingStrategy() instanceof IndexPKSpareStrategy)){
				return null;
			}
		}
		// findHintConfig returned this config only after checking that cmap holds every one of its
		// sharding fields, so cmap.get never yields null in the loop.
		String[] shardingFields = hintConfig.getShardingFields();
		final int n = shardingFields.length;
		List<HintCondition> conditionList = new ArrayList<>(1);
		for (int i=0; i<n; ++i) {
			String field = shardingFields[i];
			for(HintCondition c : cmap.get(field)) {
				conditionList.add(c);
			}
		}
		return conditionList;
	}
	/**
	 * 尝试获取当前灯的索引
	 * 
	 * @param config 分库分表配置
	 * @return 有效值返回分库分表索引，无效值返回<code>null</code>
	 */
	@SdkInternal
	public long[] tryShardingIndex(ShardingConfig config) {
		// usingHint is true while doShardingIndex runs on this context, so any call made meanwhile
		// returns null and the exercise query is routed by its own where clause.
		if(barrier || skipHint || usingHint || cmap.isEmpty())
			return null;
		if(!isConfigMatchHinttable(config)) {
			return null;
		}
		// One cacheRet serves every config passed in, whichever config produced it; a null result
		// is not kept and is recomputed on the next call.
		if (cacheHintShardingIndex) {
			if (cacheRet == null) {
				usingHint = true;
				cacheRet = doShardingIndex(config);
				usingHint = false;
			}
			return cacheRet;
		} else {
			usingHint = true;
			long[] noCacheRet = doShardingIndex(config);
			usingHint = false;
			return noCacheRet;
		}
	}

	private long[] doShardingIndex(ShardingConfig config) {
		// 先判断一次：是否有有效条件、如果有先转换真正的分库分表条件
		ShardingConfig hintConfig = findHintConfig();
		if (hintConfig == null) {
			return null;
		}
		// The exercise query is cached per config passed in, although it is built from hintTable
		// and the fields of the resolved hint config.
		SQLInfo exerciseSI = exerciseShardingSQLCache.get(config);
		if(exerciseSI == null) {
			StringBuilder exerciseShardingSQL = new StringBuilder(128);
			// Querying the hint table itself lets the engine apply that table's normal sharding
			// rules to the hint values.
			exerciseShardingSQL.append("select 1 from ").append(hintTable).append(" where ");
			String[] shardingFields = hintConfig.getShardingFields();
			final int n = shardingFields.length;
			List<Object> params = new ArrayList<>(n);
			for (int i=0; i<n; ++i) {
				String field = shardingFields[i];
				List<HintCondition> hintConditionList = cmap.get(field);
				int hn = hintConditionList.size();
				for(int k=0; k<hn; ++k) {
					HintCondition c = hintConditionList.get(k);
					FilterType ft = c.filterType;
					Object value = c.value;
					// A null value cannot be bound as a parameter, so it is rejected with the
					// field name.
					if (value == null) {
						throw new UnsupportedOperationException("Sharding hint field value can not be null: " + field);
					}
					//集合类型统一转为数组
					if(value instanceof Collection){
						value = ((Collection<?>)value).toArray();
					}else if(value instanceof Iterable){
						List<Object> list = new ArrayList<>();
						Iterator<?> iter = ((Iterable<?>)value).iterator();
						while(iter.hasNext()) {
							list.add(iter.next());
						}
						value = list.toArray();
					}
					// Example: in_range with the single value 5 becomes eq, producing field=? with
					// parameter 5.
					if((ft == FilterType.in_range || ft==FilterType.not_in_range) && !value.getClass().isArray()) {
						//单值的in/not in转为等于/不等于
						if(ft == FilterType.in_range) {
							ft = FilterType.eq;
						}else {
							ft = FilterType.not_eq;
						}
					}
					// and precedes every condition except the first one of the first field.
					if(i>0 || k>0) {
						exerciseShardingSQL.append(" and ");
					}
					switch(ft) {
					case eq:
					case ge:
					case gt:
					case le:
					case like:
					case lt:
					case not_eq:
					case not_like:
						// getCP supplies the operator text between the field and the placeholder.
						exerciseShardingSQL.append(field).append(ft.getCP()).append('?');
						params.add(value);
						break;
					// value must be an array of at least two elements, lower bound then upper;
					// Array.get throws otherwise.
					case between_and:
						exerciseShardingSQL.append(field).append(" between ? and ?");
						params.add(Array.get(value, 0));
						params.add(Array.get(value, 1));
						break;
					case not_between_and:
						exerciseShardingSQL.append(field).append(" not between ? and ?");
						params.add(Array.get(value, 0));
						params.add(Array.get(value, 1));
						break;
					case in_range:{
							int len = Array.getLength(value);
							// An empty list adds 1!=1 and no parameter; a single element falls
							// back to an equality test.
							if(len==0) { //空集合，条件恒假
								exerciseShardingSQL.append("1!=1");
								break;
							}else if(len==1){
								exerciseShardingSQL.append(field).append("=?");
								params.add(Array.get(value, 0));
								break;
							}
							// Example: three values produce the text from SQLUtil.inSQL for three
							// placeholders and three parameters, in array order.
							exerciseShardingSQL.append(SQLUtil.inSQL(field, len));
							for(int j=0; j<len; ++j) {
								params.add(Array.get(value, j));
							}
							break;
						}
					case not_in_range:{
							int len = Array.getLength(value);
							// An empty not-in list matches every row, so 1=1 is added with no
							// parameter.
							if(len==0) {//空集合，条件恒真，匹配所有分片
								exerciseShardingSQL.append("1=1");
								break;
							}else if(len==1){
								exerciseShardingSQL.append(field).append("!=?");
								params.add(Array.get(value, 0));
								break;
							}
							exerciseShardingSQL.append(SQLUtil.notInSQL(field, len));
							for(int j=0; j<len; ++j) {
								params.add(Array.get(value, j));
							}
							break;
						}
					default:
						throw new UnsupportedOperationException("Not support sharding hint comparator: " + ft);
					}
				}
			}
			exerciseSI = new SQLInfo(exerciseShardingSQL.toString(), params.toArray(), false);
			this.exerciseShardingSQLCache.put(config, exerciseSI);
		}
		ShardingEngine engine = ShardingEngineFactory.get();
		// Each SQLInfo in the result is one routed statement whose table name carries the shard
		// index.
		ShardingResult sr = engine.sharding(exerciseSI.getSql(), exerciseSI.getParams());
		List<Long> indexies = new ArrayList<>(sr.getSQLInfos().length);
		StringBuilder sb = new StringBuilder(8);
		for (SQLInfo si : sr.getSQLInfos()) {
			String s = si.getSql();
			// The index is the run of digits right after the first $; for a table written as
			// t_order$3 it is 3. Without a $, indexOf gives -1 and scanning starts at the first
			// character of the SQL.
			s = s.substring(s.indexOf('$') + 1);
			for (char ch : s.toCharArray()) {
				if (!Character.isDigit(ch)) {
					break;
				}
				sb.append(ch);
			}
			// A statement with no digits after the $ adds no index; indexes keep the engine's
			// order and duplicates are not removed.
			if (sb.length() > 0) {
				indexies.add(Long.parseLong(sb.toString()));
				sb.setLength(0);
			}
		}
		return ArrayUtil.toArray(indexies);
	}

	private boolean isMatchFields(ShardingConfig config){
		String[] shardingFields = config.getShardingFields();
		for(String f : shardingFields) {
			if(!cmap.containsKey(f)) {
				// Extra condition fields are allowed; only missing sharding fields reject the
				// config.
				return false; //要求全部分片字段都有条件
			}
		}
		return true;
	}
	
	/** 分库分表配置和当前灯是否匹配 */
	private boolean isConfigMatchHinttable(ShardingConfig config) {
		//向上找到主表配置
		while(config instanceof ChildrenTableConfig) {
			// Climb to the top of the child chain; the cast below expects that top config to be a
			// MainTableConfig.
			config = ((ChildrenTableConfig)config).getParent();
		}
		//灯所指的表是否属于主表的分组表
		if(((MainTableConfig)config).getGroupTables().contains(hintTable)) {
			return true;
		}
		return false;
	}
	
	/** 真正用于HINT参照的分库分表配置 */
	public ShardingConfig findHintConfig() {
		// The table's own config is used when the conditions cover all its sharding fields;
		// otherwise the first spare strategy whose config they cover is chosen, else null.
		// Example: conditions only on fid, primary sharded by another field, a spare strategy on
		// fid gives the spare config.
		ShardingConfig hintConfig = XDBConfig.getShardingConfigProvider().getConfig(hintTable);
		if (!isMatchFields(hintConfig)) {
			boolean fit = false;
			for(ShardingStrategy ss : ((AbstractShardingStrategy)hintConfig.getShardingStrategy()).getCreateSpareStrategies()) {
				if(isMatchFields(ss.getConfig())) {
					hintConfig = ss.getConfig();
					fit = true;
					break;
				}
			}
			if(!fit) {
				return null;
			}else {
				return hintConfig;
			}
		}else {
			return hintConfig;
		}
	}
	
	@Override
	public void close() {
		// If this context replaced another, that one becomes current again; otherwise the
		// thread-local entry is removed.
		if (parent != null) { // 环境是可重入的
			th.set(parent);
		} else {
			th.remove();
		}
	}

	@Override
	public String toString() {
		String s = toShardingHintString();
		// Long condition lists are cut to 512 characters plus ... so the text stays readable in
		// logs.
		if(s.length()>512) {
			s = s.substring(0, 512) + "...";
		}
		return s;
	}
	
	@SdkInternal
	public String toShardingHintString() {
		// The text is built once and kept, so batchSharding must be set before the first call to
		// be included.
		if(shardingHint==null) {
			String ss = batchSharding ? ":"+batch_sharding : "";
			if(barrier) {
				shardingHint = new StringBuilder(prefix).append(hintTable).append(ss).append(suffix).toString();
			}else {
				List<String> fields = new ArrayList<>(cmap.size());
				// Condition order follows HashMap iteration over fields, then each field's list
				// order.
				for(List<HintCondition> cs : cmap.values()) {
					for(HintCondition c : cs) {
						fields.add(c.toJson());
					}
				}
				String json = JSON.toJSONString(fields);
				shardingHint = new StringBuilder(prefix).append(hintTable).append(ss).append(encode_delim).append(json).append(suffix).toString();
			}
		}
		return shardingHint;
	}
	
	@SdkInternal
	public static ShardingHintContext fromShardingHintString(String shardingHint) {
		// Any text not framed by the prefix and suffix is not a hint and yields null.
		if (!shardingHint.startsWith(prefix) || !shardingHint.endsWith(suffix))
			return null;
		try {
			String content = shardingHint.substring(prefix.length(), shardingHint.length() - suffix.length());
			int p = content.indexOf(encode_delim);
			// The table name runs up to the first colon; with no colon, p is -1 and content keeps
			// the whole text.
			String hintTable = p==-1 ? content : content.substring(0, p);
			content = content.substring(p+1);
			boolean shareBatchSharding = false;
			if(content.startsWith(batch_sharding)) {
				shareBatchSharding = true;
				// For t_order:batch_sharding:[...] the flag is set and content becomes [...]; a
				// bare batch_sharding leaves an empty string.
				content = content.length() > batch_sharding.length() ? content.substring(batch_sharding.length()+1) : "";
			}
			if (table_barrier.equals(hintTable)) {
				ShardingHintContext ctx = createBarrier();
				ctx.setBatchShardingEnabled(shareBatchSharding);
				return ctx;
			}else {
				// Each array element is one condition's JSON as written by toJson.
				JSONArray array = JSON.parseArray(content);
				int n = array.size();
				HintCondition[] cs = new HintCondition[n];
				for(int i=0; i<n; ++i) {
					cs[i] = HintCondition.fromJson(array.getString(i));
				}
				ShardingHintContext ctx = create(hintTable, cs);
				ctx.setBatchShardingEnabled(shareBatchSharding);
				return ctx;
			}
		} catch (Exception e) {
			// Parse failures of any kind are wrapped with the full hint text.
			throw ExceptionUtil.wrap("Incorrect sharding hint: " + shardingHint, e);
		}
	}
}

package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface DataSet extends AutoCloseable, Iterable<Row>, Iterator<Row> {

	RowMeta getRowMeta();

	@Override
	Iterator<Row> iterator();

	@Override
	boolean hasNext();

	@Override
	Row next();

	boolean isEmpty();

	/**
	 * 选择字段子集
	 *
	 * @param fieldNames
	 *            字段名
	 */
	DataSet select(String... fieldNames);

	/**
	 * 选择字段子集
	 *
	 * @param isDistinct
	 *            是否简单去重
	 * @param fieldNames
	 *            字段名
	 */
	DataSet select(boolean isDistinct, String... fieldNames);

	/**
	 * 选择单个字段，可以使用别名 如: id as newid
	 * 
	 * @param field
	 */
	DataSet select(String field);

	/**
	 * 增加新字段
	 *
	 * @param name
	 *            字段名字
	 * @param expression
	 *            字段表达式
	 */
	DataSet addField(String name, String expression);

	/**
	 * Names and expressions pair by index, so both arrays should have the same length.
	 */
	DataSet addFields(String[] names, String[] expressions);

	/**
	 * This is the single-field form of updateFields; name and exp become one-element arrays.
	 */
	default DataSet updateField(String name, String exp) {
		return updateFields(new String[]{name}, new String[]{exp});
	}

	/**
	 * update fields values with specific expression
	 *
	 * @param name
	 *            field name
	 * @param expression
	 *            new field values expression
	 * @return result DataSet
	 */
	DataSet updateFields(String[] name, String[] expression);

	/**
	 * 追加空字段
	 * 
	 * @param name
	 */
	DataSet addNullField(String name);

	DataSet addNullField(String... fields);

	/**
	 * 设置平衡关联字段,BOS内部使用
	 * 
	 * @param name
	 *            平衡关联字段
	 * @param expression
	 *            过滤表达式
	 */
	DataSet addBalanceField(String name, String expression);

	/**
	 * 删除字段
	 * 
	 * @param fieldNames
	 */
	DataSet removeFields(String... fieldNames);

	/**
	 * 割集:保留满足表达式的数据（同where）
	 * 
	 * @param expression
	 */
	DataSet filter(String expression);

	/**
	 * The where overloads only delegate to the matching filter overload.
	 */
	default DataSet where(String expression) {
		return filter(expression);
	}

	/**
	 * 扩展表达式支持参数
	 * 
	 * @param expression
	 * @param params
	 */
	DataSet filter(String expression, Map<String, Object> params);

	default DataSet where(String expression, Map<String, Object> params) {
		return filter(expression, params);
	}

	/**
	 * 割集:保留满足条件的数据（同where）
	 * 
	 * @param func
	 */
	DataSet filter(FilterFunction func);

	default DataSet where(FilterFunction func) {
		return filter(func);
	}

	/**
	 * 排序:按指定的表达式排序
	 * 
	 * @param expression
	 */
	DataSet orderBy(String[] expression);

	/**
	 * 组合:不指定分组字段
	 */
	GroupbyDataSet groupBy();

	/**
	 * 组合:按指定的字段分组
	 * 
	 * @param fields
	 *            分组字段，如{"shopentryid","customerid"}
	 */
	GroupbyDataSet groupBy(String[] fields);

	/**
	 * Each entry of ascending gives the sort direction of the group field at the same index.
	 */
	GroupbyDataSet groupBy(String[] fields, boolean[] ascending);

	/**
	 * split by exprs, the result size always equals to exprs.size()+1.<br/>
	 * in last dataset, the rows what's not match to all exprs.<br/>
	 * 
	 * eg:<br/>
	 * id, money<br/>
	 * 1	100<br/>
	 * 2	200<br/>
	 * 3	300<br/>
	 * 4	null<br/>
	 * exprs:ds.id>1, ds.id=3 && ds.money>50<br/>
	 * result0: id=2<br/>
	 * result1: id=3<br/>
	 * result2: id=1, id=4<br/>
	 * 
	 * @param exprs
	 *            the filter exprs
	 * @param addRedundantRow
	 *            whether to keep a row that matches more than one expr in each matching result
	 * @return split DataSets
	 */
	DataSet[] splitByFilter(String[] exprs, boolean addRedundantRow);

	/**
	 * split with same value on fields
	 * 
	 * @param fields
	 *            the split fields
	 * @return split DataSets
	 */
	DataSet[] splitByGroup(String[] fields);

	/**
	 * Builds a lookup table keyed on keyField for use with hashJoin.
	 */
	HashTable toHashTable(String keyField);

	/**
	 * 哈希连接:本地数据集(作为HashTable)合并远程数据集（作为驱动表）<br/>
	 * 如客户表customer,帐户表account,通过客户ID关联<br/>
	 * HashTable hashTable = Algo.create("test").createDataSet(...).toHashTable("account.customerid");<br/>
	 * DataSet dataSet = Algo.create("test").createDataSet(...);<br/>
	 * dataSet.hashJoin(hashTable,"customer.id",new
	 * String[]{"account.id","customer.name","account.customerid"})<br/>
	 *
	 * @param hashTable
	 * @param expressions
	 * @param selectExpressions
	 */
	HashJoinDataSet hashJoin(HashTable hashTable, String expressions, String[] selectExpressions);

	HashJoinDataSet hashJoin(HashTable hashTable, String expressions, String[] selectExpressions, boolean isLeftMain);

	JoinDataSet join(DataSet right);

	/**
	 * Performs an inner join between two DataSets.
	 */
	JoinDataSet join(DataSet rightDataSet, JoinHint hint);

	/**
	 * Join type:can be LEFT/RIGHT/FULL
	 */
	JoinDataSet join(DataSet rightDataSet, JoinType type);

	JoinDataSet join(DataSet rightDataSet, JoinType type, JoinHint hint);

	/**
	 * The left, right and full shortcuts only pass the matching JoinType to join.
	 */
	default JoinDataSet leftJoin(DataSet rightDataSet) {
		return join(rightDataSet, JoinType.LEFT);
	}

	default JoinDataSet leftJoin(DataSet rightDataSet, JoinHint hint) {
		return join(rightDataSet, JoinType.LEFT, hint);
	}

	default JoinDataSet rightJoin(DataSet rightDataSet) {
		return join(rightDataSet, JoinType.RIGHT);
	}

	default JoinDataSet rightJoin(DataSet rightDataSet, JoinHint hint) {
		return join(rightDataSet, JoinType.RIGHT, hint);
	}

	default JoinDataSet fullJoin(DataSet rightDataSet) {
		return join(rightDataSet, JoinType.FULL);
	}

	default JoinDataSet fullJoin(DataSet rightDataSet, JoinHint hint) {
		return join(rightDataSet, JoinType.FULL, hint);
	}

	/**
	 *
	 * @param another
	 *            和本数据集合并的其他数据集
	 */
	DataSet union(DataSet another);

	/**
	 *
	 * @param anothers
	 *            和本数据集合并的其他数据集组
	 */
	DataSet union(DataSet... anothers);

	/**
	 * 取前length条数据
	 *
	 * @param length
	 *            获取数据个数
	 */
	DataSet top(int length);

	/**
	 * 获得特定范围的数据
	 *
	 * @param start
	 *            偏移量,从0开始
	 * @param length
	 *            获取数据个数
	 */
	DataSet range(int start, int length);

	/**
	 * 获得特定范围的数据
	 *
	 * @param start
	 *            偏移量,从0开始
	 * @param length
	 *            获取数据个数
	 */
	default DataSet limit(int start, int length) {
		// Same call as range, with the same arguments.
		return range(start, length);
	}

	/**
	 * 复制当前DataSet
	 */
	DataSet copy();

	/**
	 * 返回记录数
	 */
	int count(String field, boolean distinct);

	/**
	 * 自定义SQL
	 *
	 * @param sql
	 *            e.g. <br/>
	 *            SELECT count(1) as total FROM sum <br/>
	 *            WHERE quantity >= 30
	 *
	 * @return 查询结果
	 */
	DataSet executeSql(String sql);

	/**
	 * 自定义SQL
	 *
	 * @param sql
	 *            SQL语句
	 * @param hint
	 *            {@link SqlHint}
	 *
	 * @return 查询结果
	 */
	DataSet executeSql(String sql, SqlHint hint);

	/**
	 * 缓存DataSet<br>
	 * 
	 * @param hint
	 *            缓存提示信息
	 * @return 返回缓存DataSet
	 */
	CachedDataSet cache(CacheHint hint);

	CachedDataSet.Builder cacheBuilder(CacheHint hint);

	/**
	 * 打印数据集结果
	 *
	 * @param modify
	 */
	void print(boolean modify);

	/**
	 * Declared without a checked exception, unlike AutoCloseable.close.
	 */
	@Override
	void close();

	@SdkInternal
	void setId(String id);

	/**
	 * Listeners get beforeClosed and afterClosed around close; both default to doing nothing.
	 */
	void addListener(Listener listener);

	@SdkPublic
	public interface Listener {

		/**
		 * called before this DataSet closed
		 */
		default void beforeClosed() {
		}

		/**
		 * called after this DataSet closed
		 */
		default void afterClosed() {
		}
	}

	/**
	 * 
	 * piggyback 是可操作 DataSet 中一行数据的接口。<br/>
	 */
	public DataSet map(MapFunction piggyback);

	/**
	 * 
	 * piggyback 可操作 DataSet 的迭代，且只能输出一行数据。<br/>
	 */
	public DataSet reduceGroup(ReduceGroupFunction piggyback);

	/**
	 * 
	 * piggyback 可操作 DataSet 的迭代，并通过 Collector 输出多行数据。<br/>
	 */
	public DataSet reduceGroup(ReduceGroupFunctionWithCollector piggyback);

	/**
	 * 去重
	 */
	DataSet distinct();

	/**
	 * 根据字段分组，并取每组的前count数据
	 */
	DataSet topBy(int count, String[] ids);
}

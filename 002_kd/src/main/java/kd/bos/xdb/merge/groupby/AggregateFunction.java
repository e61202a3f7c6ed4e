package kd.bos.xdb.merge.groupby;

/**
 * Merges two partial values of one column; type is the column's Java class.
 */
public interface AggregateFunction {
	/**
	 * 对两个值进行聚合运算
	 * 
	 * @param type 对象类型
	 */
	Object agg(Object obj1, Object obj2, Class<?> type);
}

/*
 * Builds T either from two child filters joined by an operator or from one field comparison.
 */
package kd.bos.nosql.operate;

public interface FilterBulider<T> {

	T composeBulid(CompareType compareType, Filter<T> left, Filter<T> right);

	T singleBulid(CompareType compareType, String filed, Object value);
}

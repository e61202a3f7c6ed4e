/*
 * Comparison and logical operators that a Filter node passes to a FilterBulider.
 */
package kd.bos.nosql.operate;

public enum CompareType {
	AND, OR, EQ, NEQ, GT, GTE, LT, LTE, IN, NIN, LIKE
}

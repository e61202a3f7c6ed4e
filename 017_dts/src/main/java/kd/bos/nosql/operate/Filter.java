/*
 * Each filter node produces its store's query type T by calling back into the builder it is given.
 */
package kd.bos.nosql.operate;

/**
 * A filter tree that a store-specific builder turns into its own query form.
 */
public interface Filter<T> {

	T build(FilterBulider<T> builder);
}

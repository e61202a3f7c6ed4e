/*
 * Contract for aggregate expressions: the name of the aggregator and the result type.
 */
package kd.bos.algo.sql.tree.agg;

import kd.bos.algo.DataType;

/**
 * An aggregate; getFunc names its Aggregator.
 */
public interface IAgg {

    String getFunc();

    DataType getDataType();
}

/*
 * Aggregate whose running state of type T is created by newAggValue and updated by addValue.
 * Partial states are merged with combineAggValue, and getResult turns the state into the final
 * value.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * 单值分组函数
 */
@SdkPublic
public abstract class CustomAggFunction<T> {

	private String funName;

	private DataType resultDataType;

	public CustomAggFunction(String funName, DataType resultDataType) {
		super();
		this.funName = funName;
		this.resultDataType = resultDataType;
	}

	public String getFunName() {
		return funName;
	}

	public DataType getResultDataType() {
		return resultDataType;
	}
	
	public abstract T newAggValue();

	public abstract T addValue(T map, Object o);
	
	public abstract T combineAggValue(T from, T to);

	public abstract Object getResult(T agg);

	
	
}

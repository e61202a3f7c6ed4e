package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * DataSet的Builder
 * 
 * 
 */
@SdkPublic
public interface DataSetBuilder {
	/**
	 * Append System(Object[]) style row.
	 * 
	 * @param values
	 */
	void append(Object[] values);

	/**
	 * Append Row(Algo) style row.
	 * 
	 * @param row
	 */
	void append(Row row);

	/**
	 * Build DataSet
	 */
	DataSet build();

}

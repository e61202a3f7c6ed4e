/*
 * Reports that a thread registered more datasets than its limit allows; JvmEnvironment throws it
 * with the attempted count and the limit.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AlgoExceedAllowMaxDataSetsException extends AlgoException{
	private int currentDataSetCount;
	private int maxDataSetCount;
	public AlgoExceedAllowMaxDataSetsException() {
		
	}
	public AlgoExceedAllowMaxDataSetsException(String message,int currentDataSetCount,int maxDataSetCount) {
		super(message);
		this.currentDataSetCount = currentDataSetCount;
		this.maxDataSetCount = maxDataSetCount;
	}
	public AlgoExceedAllowMaxDataSetsException(String message) {
		super(message);
	}
	
	@Override
	public String toString() {
		return super.getMessage() + "[allow max dataset size: " + maxDataSetCount + ",currentDataSetCount:" + currentDataSetCount + "]";
	}
}

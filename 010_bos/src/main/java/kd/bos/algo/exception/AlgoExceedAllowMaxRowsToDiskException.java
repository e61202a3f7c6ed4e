/*
 * An exception that carries a row limit and the current row count, which toString appends to its
 * message.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AlgoExceedAllowMaxRowsToDiskException extends AlgoException{
	private int currentRowCount;
	private int maxRowCount;
	public AlgoExceedAllowMaxRowsToDiskException() {
		
	}
	public AlgoExceedAllowMaxRowsToDiskException(String message,int currentRowCount,int maxRowCount) {
		super(message);
		this.currentRowCount = currentRowCount;
		this.maxRowCount = maxRowCount;
	}
	public AlgoExceedAllowMaxRowsToDiskException(String message) {
		super(message);
	}
	
	@Override
	public String toString() {
		return super.getMessage() + "[allow max rows: " + maxRowCount + ",currentRowCount:" + currentRowCount + "]";
	}
}

/*
 * An exception that carries a row limit and the current row count, which toString appends to the
 * message.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AlgoExceedAllowMaxRowsException extends AlgoException{
	private int currentRowCount;
	private int maxRowCount;
	public AlgoExceedAllowMaxRowsException() {
		
	}
	public AlgoExceedAllowMaxRowsException(String message,int currentRowCount,int maxRowCount) {
		super(message);
		this.currentRowCount = currentRowCount;
		this.maxRowCount = maxRowCount;
	}
	public AlgoExceedAllowMaxRowsException(String message) {
		super(message);
	}
	
	@Override
	public String toString() {
		return super.getMessage() + "[allow max rows: " + maxRowCount + ",currentRowCount:" + currentRowCount + "]";
	}
}

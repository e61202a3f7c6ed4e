/*
 * An exception that carries a single row limit, which toString appends to the message.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AlgoExceedAllowMaxRows4SortException extends AlgoException{
	private int maxRowCount;
	public AlgoExceedAllowMaxRows4SortException() {
		
	}
	public AlgoExceedAllowMaxRows4SortException(String message,int maxRowCount) {
		super(message);
		this.maxRowCount = maxRowCount;
	}
	public AlgoExceedAllowMaxRows4SortException(String message) {
		super(message);
	}
	
	@Override
	public String toString() {
		return super.getMessage() + "[allow max rows: " + maxRowCount + ".]";
	}
}

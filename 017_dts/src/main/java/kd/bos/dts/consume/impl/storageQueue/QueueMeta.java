/*
 * Per-queue bookkeeping: begin and end indices, a file name and the account id. The constructor
 * takes the file name from cinfo.key(), so a plain CAccountInfo yields the account id and a CInfo
 * yields its combined key. Both indices stay 0 until they are set.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.io.Serializable;

import kd.bos.dts.consume.CAccountInfo;

public class QueueMeta implements Serializable {

	private static final long serialVersionUID = -6835094531810541634L;

	private long beginIndex;
	private long endIndex;
	private String filename;
	private String accountid;
	private CAccountInfo cinfo;

	public QueueMeta(CAccountInfo cinfo) {
		this.cinfo = cinfo;
		// accountid always comes from the account info, whatever key() returns.
		accountid = this.cinfo.getAccountid();
		filename = cinfo.key();
	}

	public long getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(long beginIndex) {
		this.beginIndex = beginIndex;
	}

	public String getFileName() {
		return filename;
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	public long getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(long endIndex) {
		this.endIndex = endIndex;
	}

	public String getAccountid() {
		return accountid;
	}

	public void setAccountid(String accountid) {
		this.accountid = accountid;
	}
}

/*
 * Read-only snapshot of one lock as reported by a manager. The stored description is split into
 * instance, thread and free text, and the numeric owner id is shown as hex. The factory replaces
 * the key with the unmasked caller key after construction.
 */
package kd.bos.dlock;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dlock.config.DLockConfig;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class DLockInfo {
	
	/**
	 * Created on the first toString call and reused afterwards.
	 */
	private SimpleDateFormat sdf = null;
	
	private String key;
	private String storePath;
	private String instance;
	private String instanceThread;
	private String desc;
	private String ephemeralOwner;
	private Date createTime;
	private long pttl;
	private int waitingLocks;
	
	@SdkInternal
	public DLockInfo(String key, String storePath, String desc, long ephemeralOwner, long createTime, long pttl, int waitingLocks) {
		this.key = key;
		this.storePath = storePath;
		this.desc = "";
		this.instanceThread = "";
		this.instance = "";
		// Trace: "inst#thr#text" gives instance "inst", thread "thr" and desc "text". When
		// isDescWithThread is true, desc stays "thr#text". "inst#" leaves desc empty. A string
		// with no '#' becomes desc as a whole.
		if (desc != null) {
			int i = desc.indexOf('#');
			if (i == -1) {
				this.desc = desc;
			} else {
				this.instance = desc.substring(0, i);
				if (i != desc.length()-1) {
					this.desc = desc.substring(i+1);
					i = this.desc.indexOf('#');
					if (i != -1) {
						this.instanceThread = this.desc.substring(0, i);
						if (!DLockConfig.isDescWithThread()) {
							if (i != this.desc.length()-1) {
								this.desc = this.desc.substring(i+1);
							} else {
								this.desc = "";
							}
						}
					}
				}
			}
		}
		// For example, an owner of 255 becomes "ff".
		this.ephemeralOwner = Long.toHexString(ephemeralOwner);
		// createTime is read as epoch milliseconds.
		this.createTime = new Date(createTime);
		this.pttl = pttl;
		this.waitingLocks = waitingLocks;
	}
	
	void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getDesc() {
		return desc;
	}

	public String getStorePath() {
		return storePath;
	}

	public String getOwner() {
		return ephemeralOwner;
	}

	public String getInstanceThread() {
		return instanceThread;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getWaitingLocks() {
		return waitingLocks;
	}
	
	@SdkInternal
	public long getPttl() {
		return pttl;
	}

	public String getInstance() {
		return instance;
	}

	@Override
	public String toString() {
		if (sdf == null)
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return "{key: " + key
				+ ", desc: " + desc
				+ ", waitingLocks: " + waitingLocks
				+ ", createTime: " + sdf.format(createTime)
				+ ", instance: " + instance
				+ ", instanceThread: " + instanceThread
				+ ", owner: " + ephemeralOwner
				+ ", pttl: " + pttl
				+ ", storePath: " + storePath
				+ "}";
	}

}

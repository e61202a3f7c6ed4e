/*
 * Serializable holder of initial-sync progress: a lower bound with the id batch in progress, or an
 * upper bound once a batch ends. RateofprogressRedisImpl sets only one side at a time.
 */
package kd.bos.dts.rateofprogress;

import java.io.Serializable;
import java.util.List;

public class RateofprogressInfo implements Serializable{

	private static final long serialVersionUID = -44221705692703427L;
	
	private Object lowObject;//同步下限
	private Object highObject;//同步上限
	private List<Object> ids; //同步到当前批次
	public Object getLowObject() {
		return lowObject;
	}
	public void setLowObject(Object lowObject) {
		this.lowObject = lowObject;
	}
	public Object getHighObject() {
		return highObject;
	}
	public void setHighObject(Object highObject) {
		this.highObject = highObject;
	}
	public List<Object> getIds() {
		return ids;
	}
	public void setIds(List<Object> ids) {
		this.ids = ids;
	}
	
}

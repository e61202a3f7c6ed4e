/*
 * Contract for tracking initial-sync progress: begin saves a lower bound with the current id
 * batch, and end saves the upper bound.
 */
package kd.bos.dts.rateofprogress;

import java.util.List;

/**
 * 数据同步初始化时的同步进度
 */
public interface Rateofprogress {
	
	final String DTS_Rateofprogress_TYPE = "dts.rateofprogress.gen.type";
	
	void begin(Object low,List<Object> ids);
	
	/**
	 * 记录同步完成的位置
	 * @param high
	 */
	void end(Object high);
	
	RateofprogressInfo getRatePosition();
	
	/**
	 * 清除同步进度
	 */
	void clear();
}

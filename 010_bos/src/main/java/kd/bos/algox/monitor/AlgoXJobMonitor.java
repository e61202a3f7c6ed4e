package kd.bos.algox.monitor;

import java.util.Map;

/**
 * AlgoX job monitor执行器接口，用于保存jobId和原始commit参数之间的映射关系 
 */
public interface AlgoXJobMonitor {
	
	/**
	 * 保存job commit记录
	 * @param jobId 由commit返回的jobId
	 * @param originInput commit原始参数
	 */
	public void save(Object jobId, Map<String, Object> originInput);

	/**
	 * 根据jobId查询job commit记录
	 * @param jobId 由commit返回的jobId
	 * @return commit原始参数
	 */
	public Map<String, Object> query(Object jobId);
	
	/**
	 * 根据jobId获取job详情URL
	 * @param jobId
	 * @return job详情URL
	 */
	public String getJobDetailUrl(Object jobId);

}

/*
 * Keeps each job's commit parameters in an in-memory map for this process, and builds a job's
 * detail url from the cluster client that ClusterFactory loads.
 */
package kd.bos.cbs.plugin.algox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.monitor.AlgoXJobMonitor;

/**
 * Keeps the original commit parameters of each job in this JVM; the detail url is the cluster's
 * monitor page of the job.
 */
public class AlgoXJobMonitorImpl implements AlgoXJobMonitor {

	/**
	 * ConcurrentHashMap rejects null keys and values, so saving with a null id or input, or
	 * querying a null id, throws NullPointerException; an unknown id queries as null.
	 */
	private final Map<Object, Map<String, Object>> jobs = new ConcurrentHashMap<>();

	@Override
	public void save(Object jobId, Map<String, Object> originInput) {
		jobs.put(jobId, originInput);
	}

	@Override
	public Map<String, Object> query(Object jobId) {
		return jobs.get(jobId);
	}

	@Override
	public String getJobDetailUrl(Object jobId) {
		return ClusterFactory.getFactory().getClusterClient().getMonitorUrl(String.valueOf(jobId));
	}
}

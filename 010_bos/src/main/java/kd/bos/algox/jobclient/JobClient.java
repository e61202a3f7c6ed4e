/*
 * Contract for submitting a job described by a JobContext, either blocking until it is done or
 * asynchronously with a callback and a returned job id, plus progress and existence queries by
 * that id.
 */
package kd.bos.algox.jobclient;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;

public interface JobClient {
	void commit(JobContext context, int jobCommitRunTimeout, int jobRetryTimes,TimeUnit timeUnit) throws CommitTimeoutException,RunningTimeoutException;

	String asyncCommit(JobContext context, int jobCommitRunTimeout, int jobRetryTimes,
					   TimeUnit timeUnit, final AlgoXCallBack callBack);
	
	int getJobProgress(String jobId);
	
	boolean checkJobExists(String jobId);
}

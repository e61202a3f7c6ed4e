/*
 * Contract for the cluster side of a job: it submits a JobContext with a parallelism, reports job
 * details and monitor URLs, and tells local from remote nodes.
 */
package kd.bos.algox.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;

public interface ClusterClient {
    Object submitJob(JobContext ctx, int parallelism);

    @Deprecated
    JobDetail getJobDetail(Object jobId);

    JobDetail getJobDetail(Object jobId, String region);

    boolean isLocal();

    @Deprecated
    String getMonitorUrl();

    String getMonitorUrl(String jobId);

    boolean isAlgoXNode();
}

/* Stand-in for the AlgoX cluster host: the cluster client that hands job plans to the in-JVM FlinkJobClient stand-in. */
package kd.bos.algox.flink.cluster;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.algox.cluster.ClusterClient;

/**
 * Stand-in for the client of the AlgoX cluster (a Flink master and its workers, not in this
 * tree): the cluster is this JVM. Jobs run through the local job client; there is no monitor web
 * page and this node is no cluster node.
 */
public class LocalClusterClient implements ClusterClient {

    @Override
    public Object submitJob(JobContext ctx, int parallelism) {
        ctx.setParallelism(parallelism);
        return JobClientFactory.get().asyncCommit(ctx, 0, Integer.MAX_VALUE, TimeUnit.SECONDS, null);
    }

    @Override
    @Deprecated
    public JobDetail getJobDetail(Object jobId) {
        return getJobDetail(jobId, null);
    }

    @Override
    public JobDetail getJobDetail(Object jobId, String region) {
        int p = JobClientFactory.get().getJobProgress(String.valueOf(jobId));
        if (p < 0) {
            return new JobDetail(JobStatus.FAILED, "Job not found: " + jobId);
        }
        return new JobDetail(p >= 100 ? JobStatus.FINISHED : JobStatus.RUNNING, p + "%");
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    @Deprecated
    public String getMonitorUrl() {
        return null;
    }

    @Override
    public String getMonitorUrl(String jobId) {
        return null;
    }

    @Override
    public boolean isAlgoXNode() {
        return false;
    }
}

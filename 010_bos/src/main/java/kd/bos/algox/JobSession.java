/*
 * Owns one JobContext for a job and is the entry point for building and running it: fromInput
 * creates source data sets bound to that context, and commit or asyncCommit hand the context to
 * the client returned by JobClientFactory. Title and region can be changed before committing;
 * whenever a job name and region are applied through the constructor or setRegion,
 * JobRegionMapping may redirect the region to a mapped cluster region. Result data sets are read
 * back by id through DataChannels under the algox channel.
 */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.region.JobRegionMapping;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 算法会话类
 */
@SdkPublic
public class JobSession {
    private JobContext context = new JobContext();

    /**
     * The no-argument form sets no job name or title and skips the cluster region lookup.
     */
    @SdkInternal
    JobSession() {
    }

    @SdkInternal
    JobSession(String jobName) {
        this(jobName, null);
    }

    @SdkInternal
    JobSession(String jobName, String title) {
        context.setJobName(jobName);
        context.setTitle(title);

        // No region is set yet, so the mapping is looked up with the job name and a null region.
        handleClusterRegion(jobName, null);
    }

    @SdkInternal
    public void disableLocalModel() {
        context.disableLocalModel();
    }

    /**
     * 基于输入构建数据集
     * @param input
     * @return 数据集
     */
    public DataSetX fromInput(Input input) {
        return new DataSourceX(context, input);
    }

    /**
     * 基于输入组构建数据集
     * @param inputs
     * @return 数据集
     */
    public DataSetX fromInput(Input... inputs) {
        // A call with one argument resolves to the single-input overload; this one only sees
        // arrays, and rejects an empty one.
        if (inputs.length == 0)
            throw new AlgoXException("Inputs is empty.");

        return new DataSourceX(context, inputs);
    }

    /**
     * 提交作业进行处理
     * @param timeout
     * @param timeUnit
     * @throws CommitTimeoutException
     * @throws RunningTimeoutException
     */
    public void commit(int timeout, TimeUnit timeUnit) throws CommitTimeoutException, RunningTimeoutException {
        // Uses the same value for both the commit and the running limit, e.g. commit(30, SECONDS)
        // allows 30 seconds for each.
        commit(timeout, timeout, timeUnit);
    }

    /**
     * 提交作业进行处理
     * @param commitTimeout
     * @param runningTimeout
     * @param timeUnit
     * @throws CommitTimeoutException
     * @throws RunningTimeoutException
     */
    public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit) throws CommitTimeoutException, RunningTimeoutException {
        JobClientFactory.get().commit(context, commitTimeout, runningTimeout, timeUnit);
    }

    /**
     * 异步提交作业
     * @param timeout
     * @param timeUnit
     * @param callBack
     * @return  作业id(外部获取作业进度需要jobId参数)
     */
    public String asyncCommit(int timeout, TimeUnit timeUnit, AlgoXCallBack callBack) {
        return asyncCommit(timeout, timeout, timeUnit, callBack);
    }

    /**
     * 异步提交作业
     * @param commitTimeout
     * @param runningTimeout
     * @param timeUnit
     * @param callBack
     * @return
     */
    public String asyncCommit(int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callBack) {
        return JobClientFactory.get().asyncCommit(context, commitTimeout, runningTimeout, timeUnit, callBack);
    }

    /**
     * 获取异步提交的作业执行进度
     * @param jobId
     * @return
     */
    public static int getJobProgress(String jobId) {
        return JobClientFactory.get().getJobProgress(jobId);
    }

    @SdkInternal
    public JobContext getContext() {
        return this.context;
    }

    public DataSet readDataSet(String id) {
        return DataChannels.readDataSet("algox", id);
    }

    @SdkInternal
    public String toDataSetCacheId(String id) {
        return DataChannels.toDataSetCacheId(id);
    }

    public void setTitle(String title) {
        context.setTitle(title);
    }

    public void setRegion(String region) {
        context.setRegion(region);

        //如果配置了任务映射关系，进行集群的切换
        handleClusterRegion(context.getJobName(), region);
    }

    //根据任务名和区域查找映射的集群区域，存在映射时切换到该集群
    private void handleClusterRegion(String jobName, String jobRegion) {
        String clusterRegion = JobRegionMapping.get().mappingClusterRegion(jobName, jobRegion);
        // A null mapping leaves the context region untouched.
        if (clusterRegion != null)
            context.setRegion(clusterRegion);
    }

}

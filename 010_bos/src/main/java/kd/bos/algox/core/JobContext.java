/*
 * Holds per-job settings and the list of output sinks that DataSetX nodes register through
 * output(). Parallelism gets its default from configuration at construction, with a larger
 * fallback when the cluster client is remote. The other fields are plain settings that callers
 * read back.
 */
package kd.bos.algox.core;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.cluster.ClusterConfigKeys;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * job上下文
 */
public class JobContext implements Serializable {

    private static final long serialVersionUID = -8226824357413890218L;

    public static final String KEY_DISABLELOCALMODE = "disableLocalMode";
    public static final String KEY_REQUESTCONTEXT = "requestContext";

    private String jobName;
    private String title;
    private String region;
    private boolean disableLocalModel;
    /**
     * 所有的输出
     */
    private transient List<DataSinkX> sinks = new ArrayList<>();
    /**
     * 读写参数
     */
    private String readWriteMode;
    /**
     * 并行度
     */
    private int parallelism;

    /**
     * Asks the cluster client on every construction; when the key is unset, parallelism is 3
     * locally and 4 on a remote cluster.
     */
    public JobContext() {
        if (ClusterFactory.getFactory().getClusterClient().isLocal()) {
            parallelism = ConfigurationUtil.getInteger(ClusterConfigKeys.KEY_CLIENT_JOB_PARALLELISM, 3);
        } else {
            // 远程模式下, 默认更大的并发度
            parallelism = ConfigurationUtil.getInteger(ClusterConfigKeys.KEY_CLIENT_JOB_PARALLELISM, 4);
        }
    }

    /**
     * Sinks live in a transient list, so they are not serialized; after Java deserialization the
     * field is null, because field initializers do not run then.
     */
    public void registerDataSink(DataSinkX dataSink) {
        sinks.add(dataSink);
    }

    /**
     * Returns a snapshot, so later registrations or a clear() do not change it.
     */
    public List<DataSinkX> getDataSinks() {
        return ImmutableList.copyOf(this.sinks);
    }

    public int getParallelism() {
        return this.parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * Drops every registered sink but keeps all other settings.
     */
    public void clear() {
        sinks.clear();
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null or empty region reads as "default"; setRegion stores the raw value, so after
     * setRegion("") this method still returns "default".
     */
    public String getRegion() {
        if (StringUtils.isEmpty(region)) {
            return "default";
        }
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isDisableLocalModel() {
        return this.disableLocalModel;
    }

    /**
     * A one-way switch, since no method sets the flag back to false.
     */
    public void disableLocalModel() {
        this.disableLocalModel = true;
    }

    public String getReadWriteMode() {
        return this.readWriteMode;
    }

    public void setReadWriteMode(String readWriteMode) {
        this.readWriteMode = readWriteMode;
    }

}

/*
 * Serializable settings for caching a DataSet: timeout, page size, cache id, storage type and a
 * row limit with its overflow behaviour. An unset or non-positive timeout or row limit falls back
 * to cluster configuration when read.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.config.AlgoConfiguration;
import kd.sdk.annotation.SdkPublic;

/**
 * 缓存DataSet的提示信息<br>
 * 
 */
@SdkPublic
public class CacheHint implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_DEFAULT_TIMEOUT = "algo.cacheDataSet.defaultTimeout";

	public static final int DefaultTimeout = 1000 * 60 * 60;// 60分钟

	/**
	 * -1 marks unset, so getTimeout returns the configured DATASETCACHE_TIMEOUT instead.
	 */
	private long timeout = -1;// 缓存超时时间

	// 创建缓存时,按该值进行分页
	private int pageSize = 5000;

	// 自定义的缓存Id,若指定了该值,则在创建缓存存储时,使用该值作为缓存id
	private String cacheId;

	// 缓存存储服务的类型
	private String storageType;

	// 允许创建缓存DataSet的最多行数,值<=0时使用集群配置的最大行数
	private int allowMaxRows = -1;

	// 超过最大行数时,是否抛出异常
	private boolean throwExceptionWhenExceedAllowMaxRows = true;

	// 集群缓存DataSet允许的最大行数
	private int dataSetCahceMaxRows = AlgoConfiguration.DATASETCACHE_MAXROWS.getInt();

	public static CacheHint getDefault() {
		return new CacheHint();
	}

	public CacheHint() {

	}

	public long getTimeout() {
		if (timeout <= 0) {
			return AlgoConfiguration.DATASETCACHE_TIMEOUT.getLong();
		}
		return timeout;
	}

	public void setTimeout(long timeout) {
		setTimeout(timeout, TimeUnit.MILLISECONDS);
	}

	//when timeout <= 0, the configured default timeout is used
	public void setTimeout(long timeout, TimeUnit timeUnit) {
		// Stored in milliseconds, so setTimeout(30, TimeUnit.MINUTES) stores 1,800,000. Negative
		// input is stored as converted and treated as unset by getTimeout.
		this.timeout = timeUnit.toMillis(timeout);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public int getAllowMaxRows() {
		// The cluster limit was read into a field when this hint was constructed. Setting
		// allowMaxRows to 0 or below returns that captured value, not a fresh configuration read.
		if (allowMaxRows <= 0) {
			return dataSetCahceMaxRows;
		}
		return allowMaxRows;
	}

	public void setAllowMaxRows(int allowMaxRows) {
		this.allowMaxRows = allowMaxRows;
	}

	public boolean isThrowExceptionWhenExceedAllowMaxRows() {
		return throwExceptionWhenExceedAllowMaxRows;
	}

	public void setThrowExceptionWhenExceedAllowMaxRows(boolean throwExceptionWhenExceedAllowMaxRows) {
		this.throwExceptionWhenExceedAllowMaxRows = throwExceptionWhenExceedAllowMaxRows;
	}
}

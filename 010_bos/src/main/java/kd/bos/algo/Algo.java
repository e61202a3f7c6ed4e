package kd.bos.algo;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.env.AlgoContextImpl;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.env.jvm.JvmEnvironment;
import kd.bos.algo.util.AlgoSystemInit;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Algo代表了一种计算程序:提供内存计算能力,管理DataSet等资源.<br>
 */
@SdkPublic
public abstract class Algo {

	/**
	 * 
	 * 内存计算的创建数据集的接口<br>
	 * <p>
	 * 使用方法:<br>
	 * 
	 * <pre>
	 * AlgoContext context = Algo.newContext();
	 * Algo algo = Algo.create("hello");
	 * DataSet ds = algo.createDataSet(...);
	 * ds = ds.select(...).filter(...);
	 * DataSet ds1 = algo.createDataSet(...);
	 * DataSet ds2 = algo.createDataSet(...);
	 * ds = ds.join(ds1).on(...).select(...).filter(...).join(ds2)...;
	 * ......
	 * context.close();
	 * </pre>
	 * 
	 * </p>
	 */
	
	static{
		// Runs once when the class is loaded, before any factory method or subclass is usable.
		AlgoSystemInit.init();
	}
	
	// createDataSet by Collection
	public abstract DataSet createDataSet(Collection<Object[]> data, RowMeta rowMeta);

	// createDataSet by Iterator
	public abstract DataSet createDataSet(Iterator<Object[]> it, RowMeta rowMeta);

	public abstract DataSet createDataSet(Iterable<Object[]> it, RowMeta rowMeta);

	// createDataSet from ResultSet
	public abstract DataSet createDataSet(ResultSet resultSet);

	public abstract DataSet createDataSet(ResultSet resultSet, RowMeta rowRange);

	// create DataSet by specified Customized DataSource
	public abstract DataSet createDataSet(Input... inputs);

	/**
	 * DataSet的Builder<br>
	 * 
	 * @param rowMeta 行元数据
	 */
	public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);

	@SdkInternal
	public abstract void execute();

	/**
	 * Each call creates a separate context; the usage example above closes it when the work is
	 * done.
	 */
	public static AlgoContext newContext() {
		return new AlgoContextImpl();
	}

	//close all dataset in current thread
	public static void closeAllDataSet() {
		ThreadContext.clear();
	}

	/**
	 * create algo with name, it can return exist algo when the name is exist in
	 * current thread
	 */
	public static Algo create(String name) {
		// If the thread has no context, or no environment under this name, a new one is built from
		// a fresh config.
		ThreadContext ctx = ThreadContext.getCurrent();
		if (ctx != null) {
			Environment algo = ctx.getEnv(name);
			if (algo != null) {
				return algo;
			}
		}
		AlgoConfig config = new AlgoConfig(name);
		return create(config);
	}

	/**
	 * create algo with configuration, DON'T check exist config
	 */
	@SdkInternal
	public static Algo create(AlgoConfig config) {
		// JVM is the only environment handled here; any other value makes this method return null.
		AlgoEnv env = config.getEnv(AlgoEnv.JVM);
		switch (env) {
		case JVM:
			return new JvmEnvironment(config);
		default:
			break;
		}
		return null;
	}

	public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		return new CachedDataSetBuilder(rowMeta, hint, null);
	}

	public static CachedDataSet getCacheDataSet(String dataSetId) {
		return new CachedDataSetImpl(dataSetId);
	}

	/**
	 * 删除缓存的DataSet
	 * <p>
	 * 此方法不抛出异常.
	 * </p>
	 *
	 * @param dataSetId
	 *            缓存ID
	 */
	public static void removeCacheDataSet(String dataSetId) {
		DataSetCacheSpi cache = DataSetCacheSpiFactory.getSpi();
		// Any failure from the cache, including an unchecked error, is swallowed, so callers never
		// see an exception.
		try {
			cache.delete(dataSetId);
		} catch (Throwable t) {
		}
	}


}

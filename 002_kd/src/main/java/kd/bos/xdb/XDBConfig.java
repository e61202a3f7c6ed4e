/*
 * Holds xdb's state in two kinds of field. Static fields carry the pluggable parts and the
 * switches read everywhere; the single instance from get() carries the per-value settings that the
 * host sets through setters. ConfigurationUtil observers, registered once at class load, push in
 * the merge and parameter switches, and the instance's own observer rebuilds the list of ignored
 * entity numbers. setup must run before getTableManager is used, and createExternal needs a
 * supplier handed to setup. Every mutable field is volatile, so a value written on one thread is
 * seen by the query threads.
 */
package kd.bos.xdb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.cache.global.DefaultShardingSQLCacheFactory;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

/**
 * The settings of xdb and the parts that the host hands in through setup. Instance values are set
 * by the host (015 observes its configuration into them); the merge and parameter switches are
 * observed from the configuration keys named beside them.
 */
public class XDBConfig {

	/**
	 * The only instance; its instance initializer registers the ignore-list observer, so that
	 * observer is registered exactly once.
	 */
	private static final XDBConfig instance = new XDBConfig();

	/**
	 * These stay null until setup gives them or falls back to a default; getTableManager and
	 * getShardingConfigProvider depend on setup having run.
	 */
	private static TableManagerFactory tableManagerFactory;
	private static ShardingSQLCacheFactory shardingSQLCacheFactory;
	private static ShardingConfigProvider shardingConfigProvider;
	private static Supplier<XDBExternal> externalSupplier;
	/**
	 * When set, this supplier decides isXDBEnabled instead of enableSharding.
	 */
	private static BooleanSupplier xdbEnable;

	/**
	 * Volatile because the observer callbacks write these fields while query threads read them.
	 */
	private static volatile boolean paramUseOpenGaussFiller;
	private static volatile boolean paramWithKSQLTimePattern;
	private static volatile boolean mergeStableEnable;
	private static volatile boolean mergeSegParallelExecute;
	private static volatile int mergeStreamParallelSize;
	private static volatile int mergeStableParallelSize;
	private static volatile int mergePerStoreSize;
	private static volatile int mergePerSegSize;

	static {
		// Registered once, at class load; each observer writes its own field, and the static
		// getters below only read it.
		ConfigurationUtil.observeBoolean("xdb.param.useOpenGaussFiller", false, v -> paramUseOpenGaussFiller = v);
		ConfigurationUtil.observeBoolean("xdb.param.ksqlTimePattern", false, v -> paramWithKSQLTimePattern = v);
		ConfigurationUtil.observeBoolean("xdb.merge.stable.enable", false, v -> mergeStableEnable = v);
		ConfigurationUtil.observeBoolean("xdb.merge.seg.parallel", true, v -> mergeSegParallelExecute = v);
		ConfigurationUtil.observeInteger("xdb.merge.stream.parallel_size", 8, v -> mergeStreamParallelSize = v);
		ConfigurationUtil.observeInteger("xdb.merge.stable.parallel_size", 8, v -> mergeStableParallelSize = v);
		ConfigurationUtil.observeInteger("xdb.merge.per_store_size", 10000, v -> mergePerStoreSize = v);
		ConfigurationUtil.observeInteger("xdb.merge.per_seg_size", 8, v -> mergePerSegSize = v);
	}

	/**
	 * The observer replaces this set whole and never changes it in place, so a reader sees either
	 * the old set or the new one.
	 */
	private volatile Set<String> notifyCacheNumberIgnores = new HashSet<>();

	{
		ConfigurationUtil.observeString("xdb.notify.ignore.numbers", "", v -> {
			Set<String> set = new HashSet<>();
			// The setting is lower-cased, split on commas and trimmed, and empty entries are
			// dropped: "A, b ,,c" gives {a, b, c}, and an empty setting gives an empty set.
			Arrays.stream(v.toLowerCase().split(",")).map(String::trim).filter(n -> !n.isEmpty()).forEach(set::add);
			notifyCacheNumberIgnores = set;
		});
	}

	/**
	 * Decides isXDBEnabled only while no supplier has been handed to setupXDBEnable.
	 */
	private volatile boolean enableSharding;
	private volatile boolean shardingSameGroupTable = true;
	private volatile boolean devMode;
	private volatile boolean pkSeg;
	private volatile int modMax = 10000;
	private volatile boolean enableLogShardingSQL = true;
	private volatile boolean enableLogNoShardingSQL;
	private volatile boolean enableLogStat;
	private volatile int singleParallelSize = 3;
	private volatile int globalParallelSize = 20;
	private volatile boolean enableParallelExecute = true;
	private volatile boolean useKSQL;
	private volatile KSQLTransfer kSqlTransfer;
	private volatile int queryFetchSize = 1000;
	private volatile int fetchSize = 1000;
	/**
	 * QueryTimeoutImpl falls back to this value for threads that set no timeout of their own.
	 */
	private volatile int queryTimeoutSeconds;
	private volatile int exceedShardingtableQueryLimit = 100;
	private volatile boolean spaceAsEmptyString;
	private volatile int queryIndexBatchSize = 1000;
	private volatile int updateIndexBatchSize = 1000;
	private volatile int cacheSqlSize = 10000;
	private volatile int cacheSqlMaxLength = 10000;
	private volatile int cacheShardingFieldValueSize = 10000;
	private volatile int cachePKSize = 100000;
	private volatile int cacheDefaultSize = 10000;


	public static XDBConfig get() {
		return instance;
	}

	/**
	 * A null argument keeps what an earlier setup gave, so the host (015) and ExtInit may each hand
	 * in only their part in any order. What was never given falls back to the default
	 * implementations of this part.
	 */
	public static synchronized void setup(TableManagerFactory tmf, ShardingSQLCacheFactory ssf,
			ShardingConfigProvider scp, ConnectionProvider cp, Supplier<XDBExternal> external) {
		if (tmf != null) {
			tableManagerFactory = tmf;
		} else if (tableManagerFactory == null) {
			tableManagerFactory = new DefaultTableManagerFactory();
		}
		if (ssf != null) {
			shardingSQLCacheFactory = ssf;
		} else if (shardingSQLCacheFactory == null) {
			shardingSQLCacheFactory = new DefaultShardingSQLCacheFactory();
		}
		if (scp != null) {
			shardingConfigProvider = scp;
		} else if (shardingConfigProvider == null) {
			shardingConfigProvider = new DefaultShardingConfigProvider();
		}
		// There is no default connection provider, so a null cp leaves ConnectionProvider as it
		// was.
		if (cp != null) {
			ConnectionProvider.set(cp);
		}
		// externalSupplier has no default, so createExternal fails until some setup call passes
		// one.
		if (external != null) {
			externalSupplier = external;
		}
		// Runs on every setup with the resolved, non-null factory and provider, so the engine
		// always follows the latest pair.
		ShardingEngineFactory.setup(shardingSQLCacheFactory, shardingConfigProvider);
	}

	/**
	 * The function takes the lock key, blocks until it holds the lock and returns its release.
	 */
	public static void setupDLock(Function<String, kd.bos.xdb.util.Closeable> lock) {
		// The function must return the release, which DLockImpl hands back to callers as their
		// AutoCloseable.
		DLockImpl.setup(lock);
	}

	public static void setupIDGenner(IDGenner genner) {
		IDUtil.setIDGenner(genner);
	}

	public static void setupXDBEnable(BooleanSupplier enable) {
		// The supplier is asked on every isXDBEnabled call, so it can switch xdb on or off while
		// running.
		xdbEnable = enable;
	}

	public static boolean isXDBEnabled() {
		// Read once into a local so that a concurrent setupXDBEnable cannot swap the supplier
		// between the null check and the call.
		BooleanSupplier e = xdbEnable;
		return e != null ? e.getAsBoolean() : instance.enableSharding;
	}

	public static TableManager getTableManager() {
		// Needs setup first, because tableManagerFactory is null until then.
		return tableManagerFactory.getTableManager();
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return shardingConfigProvider;
	}

	static XDBExternal createExternal() {
		// Called by XDBExternal.requiresNew; it needs a supplier from setup.
		return externalSupplier.get();
	}

	public static boolean paramUseOpenGaussFiller() {
		return paramUseOpenGaussFiller;
	}

	public static boolean isParamWithKSQLTimePattern() {
		return paramWithKSQLTimePattern;
	}

	public static boolean isMergeStableEnable() {
		return mergeStableEnable;
	}

	public static boolean isMergeSegParallelExecute() {
		return mergeSegParallelExecute;
	}

	public static int getMergeStreamParallelSize() {
		return mergeStreamParallelSize;
	}

	public static int getMergeStableParallelSize() {
		return mergeStableParallelSize;
	}

	public static int getMergePerStoreSize() {
		return mergePerStoreSize;
	}

	public static int getMergePerSegSize() {
		return mergePerSegSize;
	}

	public int getSingleParallelSize() {
		return singleParallelSize;
	}

	public int getGlobalParallelSize() {
		return globalParallelSize;
	}

	public boolean isEnableParallelExecute() {
		return enableParallelExecute;
	}

	public boolean isEnableLogNoShardingSQL() {
		return enableLogNoShardingSQL;
	}

	public boolean isUseKSQL() {
		return useKSQL;
	}

	public KSQLTransfer getKSqlTransfer() {
		return kSqlTransfer;
	}

	public int getQueryFetchSize() {
		return queryFetchSize;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

	public int getExceedShardingtableQueryLimit() {
		return exceedShardingtableQueryLimit;
	}

	public boolean isSpaceAsEmptyString() {
		return spaceAsEmptyString;
	}

	public int getQueryIndexBatchSize() {
		return queryIndexBatchSize;
	}

	public int getUpdateIndexBatchSize() {
		return updateIndexBatchSize;
	}

	public int getCacheSqlSize() {
		return cacheSqlSize;
	}

	public int getCacheSqlMaxLength() {
		return cacheSqlMaxLength;
	}

	public int getCacheShardingFieldValueSize() {
		return cacheShardingFieldValueSize;
	}

	public int getCachePKSize() {
		return cachePKSize;
	}

	public int getCacheDefaultSize() {
		return cacheDefaultSize;
	}

	public void setEnableSharding(boolean enableSharding) {
		// Affects isXDBEnabled only while no enable supplier is set.
		this.enableSharding = enableSharding;
	}

	public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
		this.shardingSameGroupTable = shardingSameGroupTable;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	public void setPkSeg(boolean pkSeg) {
		this.pkSeg = pkSeg;
	}

	public void setModMax(int modMax) {
		this.modMax = modMax;
	}

	public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
		this.enableLogShardingSQL = enableLogShardingSQL;
	}

	public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
		this.enableLogNoShardingSQL = enableLogNoShardingSQL;
	}

	public void setEnableLogStat(boolean enableLogStat) {
		this.enableLogStat = enableLogStat;
	}

	public void setSingleParallelSize(int singleParallelSize) {
		this.singleParallelSize = singleParallelSize;
	}

	public void setUseKSQL(boolean useKSQL) {
		this.useKSQL = useKSQL;
	}

	public void setKSqlTransfer(KSQLTransfer kSqlTransfer) {
		this.kSqlTransfer = kSqlTransfer;
	}

	public void setQueryFetchSize(int queryFetchSize) {
		this.queryFetchSize = queryFetchSize;
	}

	/**
	 * Takes effect at once for every thread without a timeout of its own, since
	 * getQueryTimeoutSeconds reads this field on each call.
	 */
	public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}

	/**
	 * Entity numbers whose moved-data events are not sent to the other nodes, from the
	 * comma-separated setting xdb.notify.ignore.numbers.
	 */
	public boolean isNotifyCacheNumberIgnore(String entitynumber) {
		// A null number never matches; both the setting and the argument are lower-cased, so
		// "Bill" and "bill" count as the same number.
		return entitynumber != null && notifyCacheNumberIgnores.contains(entitynumber.toLowerCase());
	}
}

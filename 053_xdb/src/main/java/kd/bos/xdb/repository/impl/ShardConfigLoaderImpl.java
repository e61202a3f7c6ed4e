/*
 * Loads sharding configuration rows through ShardConfigRepository and turns them into
 * ShardingConfig sets for the DB sharding runtime. loadAll and load both keep a
 * SkipLoadShardingConfigContext open while they work, then pass their entity lists to
 * toShardingConfig. That method drops entities that lack a strategy or sharding fields, writes
 * each remaining entity's read/write mark to a shared distributed cache, and sets read and write
 * flags on the current node for every table it produces. On a standalone web node it only writes
 * the cache entry and returns no configs. runWithDBAccessible submits a task to a thread pool,
 * carrying the caller's request context and an operation context.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.SkipLoadShardingConfigContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 分表配置加载器
 *
 */
public class ShardConfigLoaderImpl implements ShardConfigLoader {

	private static final Log log = LogFactory.getLog(ShardConfigLoaderImpl.class);

	/**
	 * One cache per class, built in the static block and shared by every loader instance. It is
	 * not tenant-scoped, so tenant and account must be part of each key.
	 */
	private static DistributeSessionlessCache cache;

	static {
		DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
		distributeCacheHAPolicy.setTenantable(false);
		distributeCacheHAPolicy.setDbBackup(true);
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",distributeCacheHAPolicy);
	}

	@Override
	public Set<ShardingConfig> loadAll() {
		// Try-with-resources closes the skip context even when the load fails.
		try (SkipLoadShardingConfigContext skipCtx = SkipLoadShardingConfigContext.create()){
			log.info("加载分片配置...");
			List<ShardConfigEntity> configEntityList = ShardConfigRepository.get().loadConfigList();
			Set<ShardingConfig> set = toShardingConfig(configEntityList);
			log.info("分片配置加载完毕: 实体数=" + configEntityList.size() + ", 涉及表=" + set.size());
			log.info("分片配置实体:"+configEntityList);
			return set;
		} catch (Exception e) {
			String msg = "ShardConfigLoaderImpl Load all sharding config failed: " + e.getMessage();
			log.error(msg, e);
			// If ignoring is configured, a failed load gives an empty set so callers go on with no
			// sharding tables. Otherwise the wrapped exception is thrown.
			if (ShardTaskConfig.isConfigloadErrorIgnore()) {
				return new HashSet<>();
			}
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public Set<ShardingConfig> load(String entityName) {
		try (SkipLoadShardingConfigContext skipCtx = SkipLoadShardingConfigContext.create()){
			log.info("加载分片配置"+entityName+"...");
			ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityName);
			List<ShardConfigEntity> configEntityList = new ArrayList<>();
			// When no row exists, a mock entity is run through toShardingConfig only for its side
			// effects. The result is discarded, so the caller always gets an empty set.
			if(configEntity==null){
				ShardConfigEntity mockShardConfig = ShardConfigEntity.mockShardConfigEntity(entityName);
				configEntityList.add(mockShardConfig);
				toShardingConfig(configEntityList);
				return new HashSet<>();
			}
			configEntityList.add(configEntity);
			Set<ShardingConfig> set = toShardingConfig(configEntityList);
			return set;
		} catch (Exception e) {
			String msg = "Load " + entityName + " sharding config failed: " + e.getMessage();
			log.error(msg, e);
			throw ExceptionUtil.wrap(e);
		}
	}

	private Set<ShardingConfig> toShardingConfig(List<ShardConfigEntity> configEntityList) {
		Set<ShardingConfig> set = new HashSet<>();
		// The runtime and request context are read once per call. The tenant and account from rc
		// go into every cache key built below.
		DBShardingRuntime dbRuntime = DBShardingRuntime.get();
		RequestContextInfo rc = RequestContextInfo.get();

		for (ShardConfigEntity config : configEntityList) {
			// 非分表实体，可直接跳过，不需要加载配置
			if (StringUtils.isEmpty(config.getStrategy())
					|| StringUtils.isEmpty(config.getShardingfields()))
			{
				continue;
			}

			// Disabled configs are skipped only while the runtime has not yet finished its first
			// load. Once getConfigLoaded is true, a disabled entity is processed, and rw below
			// becomes true for it.
			if (config.getConfigstatus() == ShardConfigStatusEnum.DISABLE && ! DBShardingRuntime.get().getConfigLoaded().get()) {
				continue;
			}
			// On a standalone web node the key is built from the entity number, not from a table
			// name. The entity adds nothing to the returned set.
			if(Instance.isStandaloneWebNode()) {
				String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(),
						Instance.getInstanceId(), config.getEntitynumber());
				// A blank rwmark is stored as "1". The time-to-live is two days, which is 172800
				// seconds, cast to int.
				cache.put(cacheKey, StringUtils.isBlank(config.getRwmark()) ? "1" : config.getRwmark(), (int) TimeUnit.DAYS.toSeconds(2));
				log.info("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
				continue;
			}

			// One entity can give several ShardingConfigs. An empty list means no cache write and
			// no node flags for that entity.
			List<ShardingConfig> list = config.toShardingConfigs();
			if (! list.isEmpty()) {
				set.addAll(list);

				// Only ENABLE and DISABLE give true. Any other status sets both read and write to
				// false for every table of the entity.
				boolean rw = (config.getConfigstatus() == ShardConfigStatusEnum.ENABLE
						|| config.getConfigstatus() == ShardConfigStatusEnum.DISABLE);

				// Only the first table's name keys the cache entry. Other tables of the same
				// entity get no entry of their own.
				String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(),
						rc.getAccountId(),Instance.getInstanceId(), list.get(0).getTable());

				cache.put(cacheKey, StringUtils.isBlank(config.getRwmark()) ? "1" : config.getRwmark(),
						(int)TimeUnit.DAYS.toSeconds(2));

				log.info("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());

				for (ShardingConfig sc : list) {
					// The same rw value is passed for both the read flag and the write flag.
					dbRuntime.setTableRWAtCurrentNode(rw, rw, sc.getTable());
				}
			}
		}
		log.info("分片配置加载完毕: 实体数=" + configEntityList.size() + ", 涉及表=" + set.size());
		log.info("分片配置实体:"+configEntityList);
		return set;
	}

	@Override
	public String getEntityMainTable(String entityName) {
		// The main table is the alias of the ORM data entity type. It fails if the entity name is
		// unknown to ORM.
		return ORM.create().getDataEntityType(entityName).getAlias();
	}

	@Override
	public void runWithDBAccessible(Runnable r, RequestContextInfo rci) {

		// The try block covers only setting up the context and submitting the task. r runs later
		// on a pool thread, and RequestContextRunnable gives it rc and oc.
		try (AutoCloseable ac = rci.setupThreadRequestContext()) {

			RequestContext rc = (RequestContext) RequestContextInfo.getRequestContext();

			OperationContext oc = new OperationContext();
			oc.setAppId("xdb");

			//exec前线程轻实例化，exec后释放
			Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));

			ThreadPools.executeOnce("runWithDBAccessible", wrapRunnable);

		} catch (Exception e) {
			// Failures in setup, submission or closing the context are all rethrown wrapped.
			throw ExceptionUtil.wrap(e);
		}
	}
}

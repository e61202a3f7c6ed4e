/*
 * Holds, per account, the data-sync configuration read from t_dts_datasyncconfig and the queue
 * split keys derived from it. get() picks the instance for the current request's account id, and
 * initDtsConfig fills it. For each enabled, non-stopped row with an enabled business type,
 * initDtsConfig records the business type and its entity, maps the entity's tables in
 * RelationTablesCache, resolves the appid and split type, and finally builds splitKeys through
 * initDtsQueueSplitKeys. Split types, split keys and appids are computed once per key and then
 * cached for the life of the instance, so later changes to system properties or metadata are not
 * picked up.
 */
package kd.bos.dts.config;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsQueueSplitType;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.agent.BusinessTypeEnable;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.util.StringUtils;

public class DtsConfig {

	private static Log logger = LogFactory.getLog(DtsConfig.class);
	// 按账套隔离
	private static Map<String, DtsConfig> instances;
	static {
		instances = new ConcurrentHashMap<String, DtsConfig>(2);
	}

	private ConcurrentHashMap<String, String> appidNameMap;
	private Set<String> businesstypes;
	/**
	 * Maps a business type to its split type name and is filled lazily by
	 * getBusinesstypeSplitType.
	 */
	private ConcurrentHashMap<String, String> businesstypeSplitTypeMap;
	private Map<String, Set<String>> businesstypeEntitiesMap;
	/**
	 * Maps "businesstype#entityNumber" to a queue split key and is filled lazily by
	 * getDtsQueueSplitKey.
	 */
	private ConcurrentHashMap<String, String> businesstypeEntitySplitMap;
	private Set<String> splitKeys;

	private DtsConfig() {
		appidNameMap = new ConcurrentHashMap<String, String>(8);
		businesstypes = new HashSet<String>();
		businesstypeSplitTypeMap = new ConcurrentHashMap<String, String>(8);
		businesstypeEntitiesMap = new ConcurrentHashMap<String, Set<String>>(16);
		splitKeys = new HashSet<String>();
		businesstypeEntitySplitMap = new ConcurrentHashMap<String, String>(8);
	}

	public static DtsConfig get() {
		String accountId = RequestContext.get().getAccountId();
		return instances.computeIfAbsent(accountId, v -> new DtsConfig());
	}

	public Set<String> getDtsQueueSplitKeys() {
		return splitKeys;
	}

	public void addDtsQueyeSplitKey(String splitKey) {
		splitKeys.add(splitKey);
	}

	/**
	 * Relies on initDtsConfig having run, since every business type it adds also gets an entity
	 * set; otherwise getBusinesstypeEntities returns null here.
	 */
	public void initDtsQueueSplitKeys() {
		Set<String> businesstypes = getBusinesstypes();
		for (String businesstype : businesstypes) {
			Set<String> entities = getBusinesstypeEntities(businesstype);
			entities.forEach(entityNumber -> {
				String splitKey = getDtsQueueSplitKey(businesstype, entityNumber);
				splitKeys.add(splitKey);
			});
		}
	}

	public String getDtsQueueSplitKey(String businesstype, String entityNumber) {
		if (StringUtils.isEmpty(businesstype) || StringUtils.isEmpty(entityNumber)) {
			throw new KDException(DtsErrorCode.cannotbenull, "businesstype and entityNumber");
		}
		// For example, account "A", business type "bt" and entity "e" give "-A-bt" for
		// businesstype, "-A-bt-<appid>" for application and "-A-bt-e" for entity, and just "-A"
		// for any type not handled below.
		String businesstypeEntityKey = businesstype + "#" + entityNumber;
		return businesstypeEntitySplitMap.computeIfAbsent(businesstypeEntityKey, item -> {
			StringBuilder sb = new StringBuilder();
			String splitType = getBusinesstypeSplitType(businesstype);
			DtsQueueSplitType queueSplitType = DtsQueueSplitType.getType(splitType);
			sb.setLength(0);
			// The account part comes from the current request context, which matches the account
			// this instance belongs to.
			sb.append("-").append(RequestContext.get().getAccountId());
			if (queueSplitType == DtsQueueSplitType.businesstype) {
				sb.append("-").append(businesstype);
			} else if (queueSplitType == DtsQueueSplitType.cloud) {
				sb.append("-").append(businesstype);
				sb.append("-").append(DtsConfig.get().getCloudidByEntityNumber(entityNumber));
			} else if (queueSplitType == DtsQueueSplitType.application) {
				sb.append("-").append(businesstype);
				sb.append("-").append(DtsConfig.get().getAppidByEntityNumber(entityNumber));
			} else if (queueSplitType == DtsQueueSplitType.entity) {
				sb.append("-").append(businesstype);
				sb.append("-").append(entityNumber);
			}
			return sb.toString();
		});
	}

	public String getBusinesstypeSplitType(String businesstype) {
		// When dtsBizRunEnable is on, every business type splits by application. Otherwise
		// dts.queue.split.<bt>.enable=true selects the type named in dts.queue.split.<bt>.type,
		// defaulting to businesstype, and anything else splits by account.
		return businesstypeSplitTypeMap.computeIfAbsent(businesstype, item -> {
			if (DtsUtils.dtsBizRunEnable()) {
				return DtsQueueSplitType.application.getName();
			}
			// 按系统参数配置的类型拆分队列
			boolean businesstypeSplitEnable = Boolean
					.parseBoolean(System.getProperty(String.format("dts.queue.split.%s.enable", businesstype), "false"));
			if (businesstypeSplitEnable) {
				return System.getProperty(String.format("dts.queue.split.%s.type", businesstype),
						DtsQueueSplitType.businesstype.getName());
			}

			// 默认按账套拆分队列
			return DtsQueueSplitType.account.getName();
		});
	}

	public void initDtsConfig() {
		String sql = " select distinct fbusinesstype,fentitynumber,fstatus from t_dts_datasyncconfig where fenable='1' and fstatus != 'stopped' ";
		try {
			try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
				try (TXHandle h = TX.requiresNew()) {
					DB.query(DBRoute.basedata, sql, new Object[] {}, rs -> {
						try {
							while (rs.next()) {
								String businesstype = rs.getString("fbusinesstype");
								// Rows whose business type is disabled are skipped entirely, so
								// they get no entities, split type or split keys.
								if (!BusinessTypeEnable.instance.isBusinessTypeEnable(businesstype)) {
									continue;
								}
								businesstypes.add(businesstype);

								// Called only to fill the split type cache early; the returned
								// value is discarded.
								getBusinesstypeSplitType(businesstype);

								String entityNumber = rs.getString("fentitynumber");
								Set<String> tableNames = RelationTablesCache.get()
										.getTableNamesByEntityNumber(entityNumber);
								for (String tableName : tableNames) {
									RelationTablesCache.get().putTableNameEntityNumber(tableName, entityNumber);
								}
								Set<String> entities = businesstypeEntitiesMap.get(businesstype);
								// The query's distinct also covers fstatus, so one business type
								// and entity pair can appear twice; the set keeps the entity once.
								if (entities == null) {
									entities = new HashSet<String>(2);
									businesstypeEntitiesMap.putIfAbsent(businesstype, entities);
								}
								entities.add(entityNumber);

								// Resolving the appid here may query or update T_DTS_TABLE_CONFIG
								// through getDefaultAppid, once for each new entity.
								appidNameMap.computeIfAbsent(entityNumber, k -> getDefaultAppid(entityNumber));

							}
							return null;
						} catch (SQLException e) {
							throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
						}
					});
				}
			}
		} catch (Exception e) {
			// Any failure, including the KDException that wraps an SQLException, is only logged;
			// split keys are then built from the rows loaded before it.
			String msg = String.format("dtserror:%s;  sql:%s", e.getMessage(), sql);
			logger.error(msg, e);
		}
		initDtsQueueSplitKeys();
	}

	public Set<String> getBusinesstypes() {
		return businesstypes;
	}

	public Set<String> getBusinesstypeEntities(String businesstype) {
		// Returns null for a business type that initDtsConfig did not load.
		return businesstypeEntitiesMap.get(businesstype);

	}

	public String getAppidByEntityNumber(String entityNumber) {
		return appidNameMap.computeIfAbsent(entityNumber, k -> getDefaultAppid(entityNumber));
	}

	public String getCloudidByEntityNumber(String entityNumber) {
		// FIXME 查询元数据获取实体的cloudid
		return "";
	}

	/**
	 * When the fappid column exists, the table config is read first, and an appid found only in
	 * the metadata cache is written back so later lookups find it in the table. Otherwise the
	 * metadata cache is used directly. The initial " " is replaced in both branches.
	 */
	private String getDefaultAppid(String entityNumber) {
		String appid = " ";
		if (UpgraderColumnAppid.isUpgraded()) {
			appid = getAppidFromTableConfig(entityNumber);
			if (StringUtils.isEmpty(appid)) {
				appid = DataCacheReader.get().getAppid(entityNumber);
				if (StringUtils.isNotEmpty(appid)) {
					updateAppidToTablesConfig(entityNumber, appid);
				}
			}
		} else {
			appid = DataCacheReader.get().getAppid(entityNumber);
		}
		return appid;
	}

	private String getAppidFromTableConfig(String entityNumber) {
		String sql = "SELECT A.FAPPID FROM T_DTS_TABLE_CONFIG A WHERE A.FENTITYNUMBER = ? ";
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			try (TXHandle h = TX.requiresNew()) {
				// Only the first matching row's FAPPID is used, and null is returned when no row
				// matches.
				return DB.query(DBRoute.basedata, sql, new Object[] { entityNumber }, rs -> {
					if (rs.next()) {
						return rs.getString("FAPPID");
					}
					return null;
				});
			}
		}
	}

	private void updateAppidToTablesConfig(String entityNumber, String appid) {
		String updateSql = "UPDATE T_DTS_TABLE_CONFIG SET FAPPID = ? WHERE FENTITYNUMBER = ? ";
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			try (TXHandle h = TX.requiresNew()) {
				// Updates every row for the entity; if no row exists, nothing changes.
				DB.execute(DBRoute.basedata, updateSql, new Object[] { appid, entityNumber });
			}
		}
	}
}

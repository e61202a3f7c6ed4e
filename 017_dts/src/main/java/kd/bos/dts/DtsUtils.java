/*
 * Static helpers for data sync: per-entity metadata lookups cached in concurrent maps, switches
 * read from system properties, parsing of mapping rule strings, and a debug log gated by a live
 * configuration switch. Entity metadata comes from DataCacheReader on the first request for each
 * entity number. Later calls reuse the cached value.
 */
package kd.bos.dts;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class DtsUtils {
	private final static Log logger = LogFactory.getLog(DtsMsgSender.class);

	/**
	 * 多语言关联Suffix
	 */
	public final static String MULTTABLE_SUFFIX = "_" + "l";

	/**
	 * 主表，多语言表都存储的当前记录的Lid，固定在一个字段flocaleid
	 */
	public final static String LOCALFILEDNAME = "flocaleid";

	/**
	 * 多语言表主表关联Id, 固定在一个字段fpkid
	 */
	public final static String MULTTABLEPKFIELDNAME = "fpkid";

	public static final String CONNECTSTR = "_";

	/**
	 * Read once at class load with default true; the other switches below read their property
	 * again on every call.
	 */
	private final static boolean IS_QUEUE_SPILT = Boolean
			.parseBoolean(System.getProperty(Constant.DTS_QUEUE_SPLIT, "true"));

	/**
	 * Keyed by entity number with no eviction, so metadata changes after the first lookup are not
	 * seen.
	 */
	private static ConcurrentHashMap<String, String> tableNameMap = new ConcurrentHashMap<>();

	private static ConcurrentHashMap<String, String> entityRouteKeyMap = new ConcurrentHashMap<>();

	/**
	 * Shared by getEntityPKName, isEntityPkyIsInteger and getEntityPKFiled. It holds the primary
	 * key property, from which each method takes the name, the db type or the alias.
	 */
	private static ConcurrentHashMap<String, ISimpleProperty> entityPKMap = new ConcurrentHashMap<>();

	private static ConcurrentHashMap<String, LocaleString> entityLocaleMap = new ConcurrentHashMap<>();
	
	private final static String FIELDSPLITSTR="#";
	
	public static String getTableNameByEntityNumber(String number) {
		// The entity's alias, lower-cased.
		return tableNameMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getAlias().toLowerCase());
	}

	public static String getEntityPKName(String number) {
		return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getPrimaryKey()).getName();
	}

    /**
     * 判断实体主键id是否是数字型
     * @param number
     * @return
     */
	public static boolean isEntityPkyIsInteger(String number) {
	    int dbtype = entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).
        getPrimaryKey()).getDbType();
	    // java.sql.Types: INTEGER, BIGINT, NUMERIC
	    return (4 == dbtype) || (-5 == dbtype) || (2 == dbtype);
	}
	
	public static String getEntityPKFiled(String number) {
		return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getPrimaryKey()).getAlias();
	}
	
	public static String getDBRoutKeyByEntityNumber(String number) {
		return entityRouteKeyMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number).getDBRouteKey());
	}

	public static String getDisplayNameLocaleValue(String number) {
		if (StringUtils.isEmpty(number)) {
			return null;
		}
		// A failed metadata lookup falls back to the number itself, and that fallback is cached as
		// well.
		return entityLocaleMap.computeIfAbsent(number, k -> {
			LocaleString ls = null;
			try {
				ls = DataCacheReader.get().getDataEntityType(number).getDisplayName();
			} catch (Exception e) {
				ls = new LocaleString(number);
			}
			return ls;
		}).getLocaleValue();
	}

	public static String getEntitySplitKey(String entityNumber, String desttype, String region, String mappingRule) {
		// Plain concatenation without separators; "a", "b", "c", "d" give "abcd".
		return entityNumber + desttype + region + mappingRule;
	}

	public static boolean dtsEnable() {
		return Boolean
				.parseBoolean(System.getProperty(Constant.DATA_SYNC_ENABLE, "true"));
	}
	
	public static boolean dtsBizRunEnable() {
		// All three must hold: queue splitting, an app-split instance, and dts.biz.run.enable set
		// to true.
		return IS_QUEUE_SPILT && Instance.isAppSplit() && Boolean.parseBoolean(System.getProperty(Constant.DTS_BIZ_RUN_ENABLE, "false"));
	}

	public static String getAppidBuQueueName(String queueName) {
		// Returns the part after the last "-"; "queue-app1" gives "app1", and a name with no "-"
		// comes back whole.
		String[] splits = queueName.split("-");
		String appid = splits[splits.length - 1];
		return appid;
	}

	public static boolean isDtsQueueSplit() {
		return IS_QUEUE_SPILT;
	}

	public static boolean isAsyncInitImportData() {
		return Boolean.parseBoolean(System.getProperty(Constant.DATA_INIT_ASYNC_ENABLE, "false"));
	}

	public static boolean isKsqlLog() {
		return Boolean.parseBoolean(System.getProperty(Constant.RECORD_SQL_ENABLE, "false"));
	}
	
	public static String getDTSElectMode() {
		return System.getProperty(Constant.DTS_ELECT_MODE, "zookeeper");
	}
	
	/**
     * 查询实体映射规则
     * <br>不指定字段映射：mapping_rule_entity2obj
     * <br>指定字段映射：mapping_rule_entity2obj#Account_id=id,Account_name=name
	 * @param rule
	 * @return
	 */
	public static Map<String,Map<String,String>> parseMappingRule(String rule) {
		Map<String,Map<String,String>> val = new HashMap<String,Map<String,String>>(1);
		//判断是否有字段映射定义 
		if (rule.indexOf(FIELDSPLITSTR) > 0){
			// Example: "m#a=x;b=y" gives {"m": {"a": "x", "b": "y"}}. A second "#" makes three
			// parts and throws; "m#" splits into one part and throws too.
			String[] ruleDetail = rule.split(FIELDSPLITSTR);
			String ruleMapping = ruleDetail[0];
			Map<String,String> fileds = new HashMap<String,String>(1);
			val.put(ruleMapping,fileds);
			if (ruleDetail.length != 2) {
				throw new KDException(DtsErrorCode.unsupport,
						new Object[]{"unsupport EsTransmitter`s mappingRule type:" + rule + " ,filed error : "});
			}
			//格式 主表实体#cbs_account字段=accountnumber,account_level字段=accountlevel
			String[] filedPairs = ruleDetail[1].split(",|;");
			for(String filedPairStr :filedPairs){
				String[] filedKV = filedPairStr.split("=");
				if(filedKV.length != 2){
					throw new KDException(DtsErrorCode.unsupport,
							new Object[]{"unsupport EsTransmitter`s mappingRule type:" + rule + " ,filed error : " + filedPairStr});
				}
				fileds.put(filedKV[0],filedKV[1]);
			}
		} else {
			// Without field mappings, the value is an immutable empty map.
			val.put(rule,Collections.emptyMap());
		}
		
		return val;
	}
	
	
	public static List<Account> getAllAccountsOfCurrentEnv() {
		try {
			// Only KDException is caught, logged and turned into an empty list; other exceptions
			// reach the caller.
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (KDException kdException) {
			ExceptionLogger.log(DtsUtils.class, "can not get account info: " + ExceptionLogger.getStack(kdException));
			return Collections.emptyList();
		}
	}
	
	public static boolean isSearchAfter() {
		// True only when elasticsearch.query.model is exactly "searchafter"; an unset property
		// counts as "searchscroll".
		return "searchafter".equals(System.getProperty("elasticsearch.query.model", "searchscroll"));			
	}
	
	/**
	 * 受dts.debug.log开关控制的info日志
	 * @param lot
	 */
	public static void logInfo(String lot) {
		if(enableLog) {
			logger.info(lot);
		}
	}
	
	private static boolean enableLog = false;
	
	static {
		// Registers a listener so enableLog follows dts.debug.log at runtime; it starts as false.
		ConfigurationUtil.observeBoolean(Constant.DTS_DEBUG_LOG, false, v-> enableLog = v);
	}
}

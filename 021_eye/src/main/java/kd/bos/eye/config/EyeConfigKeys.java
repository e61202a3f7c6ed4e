/*
 * Holds the string constants used as property names and default values for the monitor. They cover
 * the HTTP server port and host mapping, login and guest credentials, search and trace URLs, the
 * hashing iteration count and dashboard metric storage. EyeConfig passes KEY_HTTPSERVER_HOST_IP
 * and KEY_HTTPSERVER_HOST_PORT to System.getProperty. The JSON array constants list menu action
 * identifiers.
 */
package kd.bos.eye.config;

public class EyeConfigKeys {

	public final static String SESSION_DB_KEY = "monitor-requestContext-login";
	/**
	 * EyeConfig.getEyePort reads this same name as a literal, so a rename here must also be made
	 * there.
	 */
	public final static String KEY_HTTPSERVER_PORT = "EYE_HTTP_PORT";
	
	public final static String AUTH_TOKEN = "Auth_Token";
	/**
	 * EyeConfig.getNodeInfo copies these two properties into the node's host IP and host monitor
	 * port, next to the local IP and monitor port.
	 */
	public final static String KEY_HTTPSERVER_HOST_IP = "MONITOR_HTTP_HOST_IP";
	public final static String KEY_HTTPSERVER_HOST_PORT = "MONITOR_HTTP_HOST_PORT";
	
	public final static String KEY_ES_URL = "monitor.es.url";
	public final static String KEY_ES_INDEX = "monitor.es.index";
	public final static String KEY_ZIPKIN_URL = "monitor.zipkin.url";
	public final static String KEY_USER = "monitor.user";
	public final static String KEY_PD = "monitor.password";
	public final static String KEY_GUEST_USER = "monitor.guest.user";
	public final static String KEY_GUEST_PD = "monitor.guest.password";
	public final static String KEY_VERIFY_CODE_COMPLEXITY = "monitor.verifyCode.complexity";

	public final static String PBKDF2_ITERATIONS_TIME = "monitor.pbkdf2.iterations";
	
	public final static String MC_CONFIG_SWITCH = "monitor.db.mcconf.switch";
	public final static String KEY_GUEST_DEFAULT_ACTION = "monitor.guest.default.action";
	/**
	 * Values are JSON arrays of action identifiers in which a hyphen joins a parent action to a
	 * child, as appList-threadDump sits under appList.
	 */
	public final static String GUEST_DEFAULT_ACTION = "[\"appList\",\"appList-threadDump\",\"appList-systemAttributes\",\"appList-realTimeMonitor\",\"appList-memoryObject\",\"appList-tempTable\",\"appList-algox\",\"appList-localCacheMonitor\",\"appList-mqConsumerMonitor\",\"appList-top\",\"logQuery\",\"threadAnalyse\",\"realTimeMonitor\",\"baseComponent\",\"baseComponent-redis\",\"baseComponent-mqMonitor\",\"baseComponent-healthCheck\",\"performance\",\"performance-slowQuery\",\"microService\",\"microService-trace\",\"microService-apiMonitor\",\"microService-apiLink\",\"platform\",\"platform-dts\",\"platform-dlock\"]";
	/**
	 * FIRST_LOGIN_ACTION holds the three HIDDEN_DBCONFIG_ACTION entries plus the top-level config
	 * entry.
	 */
	public final static String FIRST_LOGIN_ACTION = "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
	public final static String HIDDEN_DBCONFIG_ACTION = "[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
	
	public static final String DEBUG_MODEL = "monitor.dev.model";

	/**
	 * 配置监控平台的url
	 */
	public final static String KEY_URL= "monitor.url";

	/**
	 * 配置监控平台的urlcontext
	 */
	public final static String KEY_URLCONTEXT= "monitor.urlcontext";

	/**
	 * 配置监控平台的chart config信息。
	 */
	public final static String KEY_CHARTCONFIG= "monitor.chartconfig";
	/**
	 * Key name only; the unit of the range is not set here.
	 */
	public final static String KEY_SEARCH_MAX = "monitor.log.maxSearchRange";
	
	/**监控数据存储引擎**/
	public final static String METRIC_STORAGE_TYPE_CONFIG = "monitor.dashboard.metric.storage.type";

	/**监控数据存储地址(url)**/
	public final static String METRIC_STORAGE_URL_CONFIG = "monitor.dashboard.metric.storage.url";
}

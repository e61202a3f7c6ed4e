package kd.bos.government;

import kd.bos.instance.Instance;

/**
 * 存储相关的常量数据
 */
public class Constant {

  /**
   * 存储类型属性值：api指标
   */
  public static final String API_CALL = "apiCall";
  
  /**
   * 存储类型属性值：api元数据
   */
  public static final String API_METADATA = "apiMetadata";

  /**
   * db存储类型的，本集群的 API_METADATA属性值
   */
  public static final String API_METADATA_CLUSTER = Instance.getClusterName() +'_'+ API_METADATA;
  /**
   * 存储类型属性值：完整链路
   */
  public static final String SWORD = "sword";
  /**
   * 当前集群名称小写
   */
  public static final String CLUSTER_NAME = Instance.getClusterName().toLowerCase();
  
  /**
   * 配置文件中存储引擎类型的配置名称
   */
  public static final String APM_STORAGE_TYPE = "apm.gov.invoke.report.storage.type";
  /**
   * 数据存储的最大天数，取自系统属性apm.gov.storage.days，默认1
   */
  public static final int STORAGE_DAYS_MAX = Integer.parseInt(System.getProperty("apm.gov.storage.days", "1"));
  
  /**
   * 配置文件中是否开启异步保存数据到存储引擎开关配置名称
   */
  public static final String APM_STORAGE_ASYNC = "apm.gov.invoke.report.storage.async";
  /**
   * elasticsearch中拓扑指标的索引前缀信息
   */
  public static final String TOPOLOGY_PRE = CLUSTER_NAME +"-servicerelation-";
  /**
   * elasticsearch中依赖服务指标的索引前缀信息
   */
  public static final String TOPOLOGY_SERVICE_PRE = CLUSTER_NAME +"-serviceinstancerelation-";
  /**
   * elasticsearch中api指标的索引前缀信息
   */
  public static final String API_CALL_DATA = CLUSTER_NAME +"-apicalldata-";
  /**
   * elasticsearch中Armor限流降级保护指标的索引前缀信息
   */
  public static final String ARMOR_LINK_DATA = CLUSTER_NAME +"-armorlinkdata-";
  
  /**
   * elasticsearch中完整链路指标的索引前缀信息
   */
  public static final String SWORD_SPAN_DATA = CLUSTER_NAME +"-span-";

  /**
   * elasticsearch中APM指标的索引前缀信息
   */
  public static final String METRIC_INDEX_PRE = CLUSTER_NAME +"-metrics-";
  
  /**
   * Sword Las和Elasticsearch中取配置属性内容
   */
  public static final String SWORD_INDEX_PRE = "trace.sword.es.index";
  /**
   * 查询es中指标的最大时间范围跨度
   */
  public static final int SEARCH_RANGE_MAX = Integer.getInteger("monitor.log.maxSearchRange", 5);
  /**
   * 配置属性，es连接地址key
   */
  public static final String KEY_ES_URL = "monitor.es.url";

  /**
   * 配置属性，es连接的用户名
   */
  public static final String KEY_ES_USERNAME = "monitor.es.user";

  /**
   * 配置属性，es连接的密码
   */
  public static final String KEY_ES_PASSWORD = "monitor.es.password";
  
  /**
   * 配置属性，es连接证书
   */
  public static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";

  /**
   * 配置属性，es连接证书密码
   */
  public static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
  
  /**
   * 配置属性，是否使用证书开关
   */
  public static final String ES_SSL_ENABLE = "monitor.es.ssl.enable";


/**
 * 配置属性，es链接方式，高水平方式(highLevel)、传统方式(lowLevel)
 */
public static final String KEY_ES_CLIENT_TYPE ="monitor.es.client.type";
  /**
   * 配置属性，es集群名称
   */
  public static final String KEY_ES_CLUSTERNAME = "monitor.es.clustername";
/**
 * 存储监控模型初始化对应默认的是数据库方式
 */
public static final String MONITOR_DB_IS_CONFIGURED="isDBConfigured";

 /**
  *监控是否打开
  */
 public static final String MC_CONFIG_SWITCH="monitor.db.mcconf.switch";

 /**
  * 配置文件在zk上的根路径
  */
 public static final String MONITOR_CONFIG_ZK_PATH = "/runtime/monitor/config";

  /**
   * 数据库存储模块的下的配置在zk上的路径
   */
  public static final String MONITOR_DB_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/dbConfig";

  /**
   * rpc框架的配置在zk上的路径
   */
  public static final String MONITOR_RPC_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/rpcConfig";

  /**
   * govern模块的配置在zk上的路径
   */
  public static final String MONITOR_GOV_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/govConfig";

  /**
   * armour链式拦截器的流控规则在zk上的路径
   */
  public static final String MONITOR_ARMOR_FLOW_ZK_PATH = MONITOR_CONFIG_ZK_PATH +"/armorRule/flowRule";

  /**
   * armour链式拦截器的降级规则在zk上的路径
   */
  public static final String MONITOR_ARMOR_DEGRADE_ZK_PATH = MONITOR_CONFIG_ZK_PATH +"/armorRule/degradeRule";


  /**
   * mc API获取存储的数据
   *
   */

  public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";


  /**
   * mc API存储数据
   */


  public static final String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";

}

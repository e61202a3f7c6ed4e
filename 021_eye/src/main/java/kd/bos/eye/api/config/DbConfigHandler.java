/*
 * Serves an HTTP endpoint that shows and changes the monitor's database connection settings, and
 * keeps every node in step through one ZooKeeper node that they all watch. A static block starts a
 * one-time task that attaches a NodeCache listener to that node and prepares the monitor tables if
 * a configuration already exists. A save request checks the new settings against the database,
 * writes them with an encoded password to the node, and then does the same local setup that the
 * listener does on other nodes. Every request answers with the current settings, with the password
 * masked. The system property isDBConfigured is the shared flag that marks the database as ready.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.bundle.BosRes;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.config.vo.DbConfigInfo;
import kd.bos.eye.api.dashboard.init.DashboardHelper;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.Encrypt;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.government.reporter.MCReporter;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

public class DbConfigHandler extends AbstractHttpHandler {

	private static final OpLogger opLogger = OpLogManager.getLogger();
	/**
	 * Cache key for the temporary login secret; it decrypts both the posted password and the
	 * posted encryptKey.
	 */
	private static final String CACHE_KEY = "DBConfig";
	/**
	 * When this system property is "true", the stored password can be returned AES-encrypted
	 * instead of masked.
	 */
	private static final String monitorDbPwdShow = "monitor.db.pwd.show";

	/**
	 * DBConfig日志对象
	 */
	private static Log log = LogFactory.getLog(DbConfigHandler.class);

	static {
		// Initialization is handed to ThreadPools.executeOnce under a fixed task name instead of
		// running inside the class initializer.
		ThreadPools.executeOnce("init-monitor-dbconfig", () -> init());
	}

	private static void init() {
		try {
			// 初始化dbConfig监听事件，给定默认线程池
			initZookeeperListener();
			var dbConfig = DBHelper.getDbConfig();
			// Only an explicit "false" skips table setup; an unset property still lets it run.
			if (dbConfig != null && !"false".equals(System.getProperty("isDBConfigured"))) {
				// The flag is set to "true" only when table setup reports success.
				if (TableInit.initMonitorTable(dbConfig)) {
					System.setProperty("isDBConfigured", "true");
				}

			}
		} catch (Exception e) {
			log.warn("DbConfigHandler init dbInfo error", e);
		}
	}


	private static void initZookeeperListener() {
		try {
			// One thread with a queue of one, using DiscardOldestPolicy: while one event is being
			// handled, a newer event replaces the one waiting, so a burst of changes collapses to
			// the latest.
			ExecutorService pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
					new ArrayBlockingQueue<>(1),
					new NamedThreadFactory("DbConfigHandler-update"), new ThreadPoolExecutor.DiscardOldestPolicy());
			var client = EyeZkFactory.getZKClient();
			// NodeCache needs the node to exist, so every missing ancestor is created first.
			createPath(client, new File(getRootPath()));
			// The false argument tells NodeCache that the node data is not compressed.
			var nodeCache = new NodeCache(client, getRootPath(), false);
			nodeCache.getListenable().addListener(() -> {
				var childData = nodeCache.getCurrentData();
				try {
					// A deleted node or a node with no data is ignored, and the current settings
					// stay in effect.
					if (null == childData || childData.getData() == null) {
						return;
					}
					var jsonObject = new String(childData.getData(), StandardCharsets.UTF_8);
					if (!StringUtils.isEmpty(jsonObject)) {
						var dbConfigInfo = JSONUtils.cast(jsonObject, DBConfig.class, true);
						// updateDbConfigInfo stores the password after Encrypters.encode, so it is
						// decoded back to plain text here.
						dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
						// The connection is only a reachability check; if it fails, the catch logs
						// it and neither the cache nor the flag changes.
						try (var connection = DBHelper.getDBConnection(dbConfigInfo)) {
							DBHelper.clearCache();
							System.setProperty("isDBConfigured", "true");
							// Only a modify event sets up the tables, the admin role and user, and
							// the config data, but the dashboard is reinitialized on every valid
							// event.
							if (dbConfigInfo.getIsModify()) {
								TableInit.initMonitorTable(dbConfigInfo);
								// 初始化角色信息
								String model = System.getProperty("monitor.dev.model");
								if(!"debug".equals(model)) {
									RoleDao roleDao = new RoleDao();
									UserDao userDao = new UserDao();
									roleDao.initAdminRole();
									userDao.initAdminUser();
								}
								// 初始化区分生产环境和监控程序的数据
								ConfigDbHelper.initConfigToDb();
							}
							DashboardHelper.init();
						}
					}
				} catch (Exception e) {
					log.error("DbConfigZookeeperListener error", e);
				}
			}, pool);
			nodeCache.start();
		} catch (Exception e) {
			log.warn("[DbConfigHandler] Error occurred when initZookeeperListener", e);
		}
	}

	private static String getRootPath() {
		var hosts = System.getProperty("configUrl");
		// The node path is the ZooKeeper root for the configUrl property, plus the cluster name,
		// plus a fixed suffix.
		return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/config/dbConfig";
	}

	/**
	 * Recurses up through the parents until it finds one that exists, then creates the nodes on
	 * the way back, outermost first. Backslashes become "/" so a File path from Windows still
	 * forms a ZooKeeper path. A failure is logged per level and is not thrown.
	 */
	private static void createPath(CuratorFramework client, File file) {
		if (file != null) {
			try {
				var path = file.getPath().replaceAll("\\\\", "/");
				var exists = client.checkExists().forPath(path);
				if (exists == null) {
					createPath(client, file.getParentFile());
					client.getZookeeperClient().getZooKeeper().create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
				}
			} catch (Exception e) {
				log.error("DbConfigHandler create zookeeper path exception", e);
			}
		}
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		var response = new ApiResponse<>();

		try {
			var dbInfo = ExchangeVueUtils.parseJsonFromPost(exchange, DbConfigInfo.class);
			// The request type, as a string, is the permission action that is checked.
			if (!EyeAuther.checkPermission(exchange, "dbConfig", dbInfo.getRequestType() + "")){
				throw new KDException("No permission!");
			}

			// Type 2 is a save; any other type only reads.
			if (dbInfo.getRequestType() == 2) {
				// encryptKey:从cache中根据cacheKey取出临时登录密钥
				dbInfo.setPassword(MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getPassword()));
				// encPassword:得到临时登录密钥解密之后的明文（数据库可以不用加密了）
				updateDbConfigInfo(dbInfo);
			}

			Map<String, Object> returnMap = new HashMap<>(2);
			// The config is read after a possible save, so the response shows the new settings.
			var dbConfig = DBHelper.getDbConfig();
			DbConfigInfo dbConfigInfo = null;
			if (dbConfig != null) {
				dbConfigInfo = new DbConfigInfo();
				dbConfigInfo.setDbName(dbConfig.getDbName());
				dbConfigInfo.setDbType(dbConfig.getDbType());
				dbConfigInfo.setIp(dbConfig.getIp());
				dbConfigInfo.setPort(String.valueOf(dbConfig.getPort()));
				dbConfigInfo.setUserName(dbConfig.getUserName());
				String dbPassword = "******";
				// 查看密码功能调用
				try {
					// Both the property and a non-empty encryptKey are required. If decryption
					// fails, the catch keeps the mask.
					if (Boolean.parseBoolean(System.getProperty(monitorDbPwdShow, "false")) && StringUtils.isNotEmpty(dbInfo.getEncryptKey())) {
						// 临时密钥-AES
						var aesEncryptKey = MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getEncryptKey());
						// 使用临时密钥加密数据库密码
						dbPassword = Encrypt.encryptAes(dbConfig.getPassword(), aesEncryptKey);
					}
				} catch (Exception e) {
					log.error("数据库秘钥解密异常，异常信息：", e);
				}
				dbConfigInfo.setPassword(dbPassword);
			}

			returnMap.put("configStatus", System.getProperty("isDBConfigured"));
			// When no config exists, the set holds a single null.
			returnMap.put("dbConfigInfo", Collections.singleton(dbConfigInfo));

			response.setCode(0);
			response.setData(returnMap);

			// The operation log is written only when the request succeeds.
			addOpLog(exchange, dbInfo.getRequestType());
		} catch (Exception e) {
			response.setCode(-1);
			response.setMsg(BosRes.get("bos-eye", "DbConfigHandler_1", "数据库配置异常，异常信息：" + e.getMessage()));
			log.error("数据库配置异常，异常信息：", e);
		}
		writeJson(JSONUtils.toString(response), exchange);
	}

	private void updateDbConfigInfo(DbConfigInfo dbInfo) throws Exception {
		// A non-numeric port makes Integer.valueOf throw; handle0 reports that as a failure before
		// anything is written.
		var dbConfig = new DBConfig(dbInfo.getDbType(), dbInfo.getIp(), Integer.valueOf(dbInfo.getPort()),
				dbInfo.getDbName(), dbInfo.getUserName(), dbInfo.getPassword());
		// The connection check and table setup use the plain password and must succeed before
		// ZooKeeper is touched. The password is encoded only afterwards, for storage.
		try (var connection = DBHelper.getDBConnection(dbConfig)) {
			TableInit.initMonitorTable(dbConfig);
			dbConfig.setPassword(Encrypters.encode(dbConfig.getPassword()));
		} catch (Exception e) {
			// 数据库连接异常不能去
			throw new KDException(e);
		}
		var client = EyeZkFactory.getZKClient();
		DBConfig oldDbConfig= DBHelper.getDbConfig();
		// A change of type, IP or database name (a change of port or user alone does not count)
		// deletes the whole runtime monitor config subtree, including the switch nodes, before the
		// new settings are written.
		if(oldDbConfig!=null && ((oldDbConfig.getDbType().intValue() != dbConfig.getDbType().intValue())
				|| !oldDbConfig.getIp().equals(dbConfig.getIp())
				|| !oldDbConfig.getDbName().equals(dbConfig.getDbName()))){
			//	先删除zookeeper的runtime目录下的监控配置
			updateLocalpropAndDelZK();
		}
		var path = getRootPath();
		// The node is created if it is missing, otherwise overwritten. Either write fires the
		// NodeCache listener on every node, this one included.
		var exists = client.checkExists().forPath(path);
		if (exists == null) {
			client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
					.forPath(path, JSONUtils.toString(dbConfig).getBytes(StandardCharsets.UTF_8));
		} else {
			client.setData().forPath(path, JSONUtils.toString(dbConfig).getBytes(StandardCharsets.UTF_8));
		}
		// 注册数据库到注册中心
		new MCReporter().reporter(dbConfig);

		// This node applies the change directly instead of waiting for its own listener event.
		DBHelper.clearCache();
		System.setProperty("isDBConfigured", "true");

		// 初始化角色信息
		String model = System.getProperty("monitor.dev.model");
		if(!"debug".equals(model)) {
			RoleDao roleDao = new RoleDao();
			UserDao userDao = new UserDao();
			roleDao.initAdminRole();
			userDao.initAdminUser();
		}
		// 初始化区分生产环境和监控程序的数据
		ConfigDbHelper.initConfigToDb();
	}

	private void updateLocalpropAndDelZK() throws Exception {
		var client = EyeZkFactory.getZKClient();
		// Deletes the config subtree and all its children, under the root taken from
		// EyeZkFactory.getZKUrl.
		client.delete().deletingChildrenIfNeeded().forPath(ZKFactory.getZkRootPath(EyeZkFactory.getZKUrl()) + Instance.getClusterName() + "/runtime/monitor/config");
	}

	private void addOpLog(HttpExchange exchange, int requestType) {
		// Type 2 is logged as an edit; every other type is logged as a view.
		if (requestType == 2) {
			opLogger.opLog(exchange, OpType.EDIT, "存储库配置", "修改存储库配置");
		} else {
			opLogger.opLog(exchange, OpType.OPEN, "存储库配置", "查看存储库配置");
		}
	}
}

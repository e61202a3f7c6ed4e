/*
 * Keeps the list of monitored databases as child nodes under one MC (ZooKeeper) path, one JSON
 * node per database address. getDBList keeps MC in line with the data source, dropping nodes that
 * no longer exist there and adding databases that are missing, and the lookup methods build on
 * that list. Writes go through Curator under the distributed lock MONITOR_DB_DLOCK_PATH. Passwords
 * are stored encoded with Encrypters and decoded when a database is looked up.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class MonitorDBDao {

    private static Log log = LogFactory.getLog(MonitorDBDao.class);

    /**
     * Every write path except the pruning delete in getDBList takes this lock.
     */
    public static final String MONITOR_DB_DLOCK_PATH = "/dlock/monitor/monitordb/config";

    public static final String MC_FILE_SEPARATOR = "/";
    /**
	 * 监控数据库在MC中的存储路径
	 */
    public static final String MONITOR_DB_MC_ROOT_PATH = "/runtime/monitor/monitorDbNodes";

	/**
	 * 读取MC里面的配置
	 *
	 * @return MonitorDB list
	 */
    public List<MonitorDB> getDBList() {
        List<MonitorDB> dbList = new ArrayList<>(5);
        try {
            CuratorFramework client = Utils.getMCClient();
            // If the root node is missing, MC has never been filled, and the list is built from
            // the data source instead.
            Stat exists = client.checkExists().forPath(MONITOR_DB_MC_ROOT_PATH);
            if (exists != null) {
                List<String> dataList = client.getChildren().forPath(MONITOR_DB_MC_ROOT_PATH);
                for (String str : dataList) {
                    //检测地址是否已经从dc删除，已删除则同时从MC删除
                    if(null == Utils.getMonitorIDBInfo(str)){
                        client.delete().forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR + str);
                        continue;
                    }
                    // Each call parses a new MonitorDB from the node's bytes, so later changes to
                    // it, such as decoding the password, do not touch MC.
                    dbList.add(JSONUtils.cast(new String(client.getData().forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ str)), MonitorDB.class, true));
                }
                //数据源中尚未保存到MC的数据库，补存到MC
                List<MonitorDB> unSavedDB = Utils.getNotSavedInMC(dataList);
                // The databases saved here are not added to dbList, so they appear in the result
                // only on a later call.
                if(unSavedDB.size() > 0){
                   saveAndUpdateMonitorDBBatch(unSavedDB);
                }
            } else {
                dbList = Utils.getDBInfosFromDataSource();
                // This is the first fill of MC: every database from the data source is written,
                // and the same list is returned.
                saveAndUpdateMonitorDBBatch(dbList);
            }
        } catch (Exception e) {
            // Errors are logged only, so the caller gets whatever was collected before the
            // failure, possibly an empty list.
            log.error(e);
        }
        // 按类型排序
        dbList.sort((o1, o2) -> {
            // This sorts by type with the Chinese-locale collator; a new Collator is obtained for
            // every comparison.
            Comparator<Object> com = Collator.getInstance(Locale.CHINA);
            return com.compare(o1.getType(), o2.getType());
        });
        return dbList;
    }

    /**
     * Finds the database by exact address and replaces its stored password with the decoded form
     * before returning it; returns null if no address matches.
     */
    public MonitorDB getMonitorDB(String address) {
        List<MonitorDB> dbList = getDBList();
        for (MonitorDB monitorDB : dbList) {
            if (monitorDB.getAddress().equals(address)) {
                monitorDB.setPsd(Encrypters.decode(monitorDB.getPsd()));
                return monitorDB;
            }
        }
        return null;
    }

    public MonitorDB getMonitorDB(String address, String user) {
        List<MonitorDB> dbList = getDBList();
        for (MonitorDB monitorDB : dbList) {
            if (monitorDB.getAddress().equals(address)) {
                // The password is taken from the account instance whose user matches, not from the
                // MC node. If no user matches, the password stays as it was stored in MC.
                Account account = AccountUtils.getAccountById(monitorDB.getAccountId());

                for (DBInstance instance : account.getDBInstanceList()) {
                    if (instance.getDbuser().equals(user)) {
                        monitorDB.setPsd(Encrypters.decode(instance.getDbpassword()));
                        break;
                    }
                }
                return monitorDB;
            }
        }
        return null;
    }

    /**
     * Results follow the order of addressList, and addresses with no match are skipped. Each call
     * reads MC again through getDBList.
     */
    public List<MonitorDB> getMonitorDBList(List<String> addressList) {
        List<MonitorDB> dbList = getDBList();

        List<MonitorDB> result = new ArrayList<>();

        for (String address : addressList) {
            for (MonitorDB monitorDB : dbList) {
                if (monitorDB.getAddress().equals(address)) {
                    monitorDB.setPsd(Encrypters.decode(monitorDB.getPsd()));
                    result.add(monitorDB);
                    break;
                }
            }
        }
        return result;
    }


    /**
     * 保存数据到MC
     */
    public void saveAndUpdateMonitorDB(MonitorDB dbInfo) {
        try {
            // 只处理dc中存在的监控数据库
            MonitorDB sourceDB = Utils.getMonitorIDBInfo(dbInfo.getAddress());
            // Addresses that the data source does not know are ignored without error.
            if (sourceDB != null) {
                //保存到mc
                CuratorFramework client = Utils.getMCClient();
                // 保存到MC的时候，密码加密
                dbInfo.setPsd(MonitorLoginUtils.getDecryptPassword("DBConfig", dbInfo.getPsd()));
                dbInfo.setPsd(Encrypters.encode(dbInfo.getPsd()));
                // The JDBC driver always comes from the data-source record, whatever the caller
                // sent.
                dbInfo.setJdbcDriver(sourceDB.getJdbcDriver());
                // The existence check runs before any lock is taken; createMonitorDB then takes
                // the lock itself.
                if(null == client.checkExists().forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ dbInfo.getAddress())){
                    createMonitorDB(dbInfo);
                } else {
                    try (DLock dLock = DLock.create(MONITOR_DB_DLOCK_PATH)) {
                        byte[] dataBytes = JSONUtils.toString(dbInfo).getBytes(StandardCharsets.UTF_8);
                        client.setData().forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ dbInfo.getAddress() ,dataBytes);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Monitor db save or add error:{}",e.getMessage(),e);
            throw new KDException(e.getMessage());
        }
    }

    /**
     * 保存数据到MC
     * 批量保存
     */
    public void saveAndUpdateMonitorDBBatch(List<MonitorDB> dbInfos) {
        // The whole batch is written under one lock. Curator's create fails if a node already
        // exists, so the first existing address stops the batch, nodes already created stay, and
        // the error is rethrown as KDException.
        try {
            //保存到mc
            try (DLock dLock = DLock.create(MONITOR_DB_DLOCK_PATH)) {
                CuratorFramework client = Utils.getMCClient();
                for (MonitorDB monitorDB : dbInfos) {
                    byte[] dataBytes = JSONUtils.toString(monitorDB).getBytes(StandardCharsets.UTF_8);
                    client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                            .forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ monitorDB.getAddress() , dataBytes);
                }
            }
        } catch (Exception e) {
            log.error("Monitor db save or add error:{}",e.getMessage(),e);
            throw new KDException(e.getMessage());
        }
    }

    /** 当发现数据源里面有的数据库，而MC没有时，需要创建
    */
    public void createMonitorDB(MonitorDB dbInfo) {
        // Creates the node and any missing parents under the lock; it fails if the address node
        // already exists.
        try {
            //保存到mc
            try (DLock dLock = DLock.create(MONITOR_DB_DLOCK_PATH)) {
                CuratorFramework client = Utils.getMCClient();
                byte[] dataBytes = JSONUtils.toString(dbInfo).getBytes(StandardCharsets.UTF_8);
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                        .forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ dbInfo.getAddress() , dataBytes);
            }
        } catch (Exception e) {
            log.error("Monitor db save or add error:{}",e.getMessage(),e);
            throw new KDException(e.getMessage());
        }
    }

    /**
    * 删除指定数据库节点
    */
    public void delete(MonitorDB db) {
        // Removes the address node under the lock. ZooKeeper refuses to delete a node that is
        // missing or has children, and that error is rethrown as KDException.
        try {
            //从mc删除
            try (DLock dLock = DLock.create(MONITOR_DB_DLOCK_PATH)) {
                CuratorFramework client = Utils.getMCClient();
                client.delete().forPath(MONITOR_DB_MC_ROOT_PATH + MC_FILE_SEPARATOR+ db.getAddress());
            }
        } catch (Exception e) {
            log.error("Monitor db delete error:{}",e.getMessage(),e);
            throw new KDException(e.getMessage());
        }
    }


}

/*
 * Builds MonitorDB entries from the account data sources of the current environment and gives a
 * ZooKeeper client for the saved ones. Every lookup rescans all accounts, so results follow the
 * current data-source configuration.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * The databases that can be monitored are those of the accounts' data sources; the chosen ones are
 * kept under the cluster's ZooKeeper path (configUrl).
 */
public class Utils {

    /**
     * A client of the configuration ZooKeeper working under &lt;root&gt;&lt;cluster&gt;.
     */
    public static CuratorFramework getMCClient() {
        // configUrl must be set as a system property; it is used both for the ZooKeeper connection
        // and for its root path.
        String url = System.getProperty("configUrl");
        String base = ZKFactory.getZkRootPath(url) + Instance.getClusterName();
        // Leading slashes are stripped because Curator adds the "/" to a namespace itself; for
        // example, a base of /root/c1 becomes the namespace root/c1.
        return ZKFactory.getZKClient(url).usingNamespace(base.replaceAll("^/+", ""));
    }

    /**
     * The data-source database at this address (ip:port), or null.
     */
    public static MonitorDB getMonitorIDBInfo(String address) {
        // Scans the deduplicated list, so the match is the first instance found at that address. A
        // null address matches nothing and yields null.
        for (MonitorDB db : getDBInfosFromDataSource()) {
            if (db.getAddress().equals(address)) {
                return db;
            }
        }
        return null;
    }

    /**
     * The data-source databases whose address is not among the saved ones.
     */
    public static List<MonitorDB> getNotSavedInMC(List<String> savedAddresses) {
        List<MonitorDB> result = new ArrayList<>();
        // savedAddresses must not be null. Matching is exact string equality on ip:port, and the
        // data-source order is kept.
        for (MonitorDB db : getDBInfosFromDataSource()) {
            if (!savedAddresses.contains(db.getAddress())) {
                result.add(db);
            }
        }
        return result;
    }

    /**
     * One entry per database server (ip:port) of the accounts' instances, the first instance's
     * login; servers of a type without executors are left out.
     */
    public static List<MonitorDB> getDBInfosFromDataSource() {
        List<MonitorDB> result = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            for (DBInstance instance : account.getDBInstanceList()) {
                String type = getType(instance.getDbtype());
                String address = instance.getDbip() + ":" + instance.getDbport();
                if (type == null || addresses.contains(address)) {
                    continue;
                }
                addresses.add(address);
                MonitorDB db = new MonitorDB();
                db.setAddress(address);
                db.setType(type);
                db.setUser(instance.getDbuser());
                db.setPsd(instance.getDbpassword());
                db.setDbName(instance.getDBInsatnce());
                db.setAccountId(account.getAccountId());
                result.add(db);
            }
        }
        return result;
    }

    /**
     * Maps the stored type code to the executor type name. A null or empty code, or any code other
     * than 0, 1 or 2, gives null, which drops the instance.
     */
    private static String getType(String dbtype) {
        if (StringUtils.isEmpty(dbtype)) {
            return null;
        }
        switch (dbtype) {
            case "0":
                return "Oracle";
            case "1":
                return "PostgreSQL";
            case "2":
                return "MySQL";
            default:
                return null;
        }
    }
}

/*
 * Turns an account's database instances into DBConfigs for one route, which DataSourceManager uses
 * to build its groups.
 */
package kd.bos.db.extension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;

/**
 * 路由的数据库配置, 取自账套(AccountUtils)的数据库实例。
 */
public class DBExtensionsRegister {

	private DBExtensionsRegister() {
	}

	/**
	 * 账套在该路由上的数据库配置, 按登记顺序
	 *
	 * @param writeOnly true 只取写库
	 */
	public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean writeOnly) {
		List<DBConfig> list = new ArrayList<>(2);
		// Counts only kept instances, so ids run tenant#account#route#0, #1 and on with no gaps.
		int i = 0;
		for (DBInstance inst : AccountUtils.getCorrectAccount(accountId, tenantId).getDBInstanceList()) {
			// Instances of other routes are skipped, and read-only ones too when writeOnly is
			// true.
			if (!routeKey.equals(inst.getRouteKey()) || (writeOnly && inst.isReadOnly())) {
				continue;
			}
			DBType dbType = DataSourceFactory.getDBType(inst);
			// Cluster instances use their cluster address. Others need a numeric port string,
			// because Integer.parseInt throws NumberFormatException otherwise.
			String url = inst.isCluster()
					? DataSourceURLs.genClusterUrl(dbType, inst.getClusterDbUrl(), inst.getDBInsatnce())
					: DataSourceURLs.genURL(dbType, inst.getDbip(), Integer.parseInt(inst.getDbport()), inst.getDBInsatnce());
			list.add(new DBConfig(tenantId + '#' + accountId + '#' + routeKey + '#' + (i++), dbType, url, inst.getDbuser(),
					inst.getDbpassword(), inst.isReadOnly(), inst.getLoadFactor(), inst.getDBInsatnce(), null));
		}
		return list;
	}
}

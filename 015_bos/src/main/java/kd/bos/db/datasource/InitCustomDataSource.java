/*
 * Walks every account of the current environment and calls getGroup once for each distinct route
 * of its database instances, so their groups are built and registered at startup.
 */
package kd.bos.db.datasource;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;

/**
 * 登记设置中配置的数据源: 当前环境各账套的每个路由建一组数据源(连接池在首次取连接时才连库)。
 * 一个路由出错只记日志, 不妨碍其余的。
 */
class InitCustomDataSource {

	private InitCustomDataSource() {
	}

	static void init() {
		DataSourceManager dsm = DataSourceFactory.getDataSourceManager();
		try {
			for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
				// The LinkedHashSet keeps each route once, in first-seen order, however many
				// instances share it.
				Set<String> routes = new LinkedHashSet<>();
				for (DBInstance inst : account.getDBInstanceList()) {
					routes.add(inst.getRouteKey());
				}
				for (String route : routes) {
					try {
						dsm.getGroup(account.getTenantId(), route, account.getAccountId());
					} catch (RuntimeException e) {
						DataSourceChangedLogger.log("init datasource " + account.getTenantId() + '#' + account.getAccountId() + '#'
								+ route + " failed: " + e.getMessage());
					}
				}
			}
		} catch (RuntimeException e) {
			// Only a failure while listing the accounts or their instances reaches here, and it
			// ends the whole loop.
			DataSourceChangedLogger.log("init datasources failed: " + e.getMessage());
		}
	}
}

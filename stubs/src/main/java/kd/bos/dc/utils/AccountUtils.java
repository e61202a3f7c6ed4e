/* Stand-in for the management centre's account directory (not in this tree): accounts come from the setting mc.accounts. */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the management centre's account directory, which is not in this tree: the
 * accounts of the current environment are read from the setting {@code mc.accounts},
 * {@code tenantId:accountId[:accountName]} entries separated by {@code ,}. An account's database
 * instances come from the setting {@code mc.dbinstances}, a JSON object of account id to a list of
 * {@link DBInstance} beans (routeKey, dbtype, dbip, dbport, dbInsatnce, dbuser, dbpassword, readOnly, ...).
 */
public class AccountUtils {

	private AccountUtils() {
	}

	/**
	 * 取租户下的账套; 账套不属于该租户(或未登记)时抛出 IllegalArgumentException
	 */
	public static Account getCorrectAccount(String accountId, String tenantId) {
		String accounts = System.getProperty("mc.accounts", "");
		for (String pair : accounts.split(",")) {
			String[] ids = pair.trim().split(":", 3);
			if (ids.length >= 2 && ids[0].equals(tenantId) && ids[1].equals(accountId)) {
				Account account = new Account();
				account.setTenantId(tenantId);
				account.setAccountId(accountId);
				account.setAccountName(ids.length == 3 ? ids[2] : null);
				JSONArray instances = JSON.parseObject(System.getProperty("mc.dbinstances", "{}")).getJSONArray(accountId);
				if (instances != null) {
					account.getDBInstanceList().addAll(instances.toJavaList(DBInstance.class));
				}
				return account;
			}
		}
		throw new IllegalArgumentException("account " + accountId + " of tenant " + tenantId + " not found");
	}

	/**
	 * 取账套, 所属租户取自登记; 未登记时抛出 IllegalArgumentException
	 */
	public static Account getAccountById(String accountId) {
		for (String pair : System.getProperty("mc.accounts", "").split(",")) {
			String[] ids = pair.trim().split(":", 3);
			if (ids.length >= 2 && ids[1].equals(accountId)) {
				return getCorrectAccount(accountId, ids[0]);
			}
		}
		throw new IllegalArgumentException("account " + accountId + " not found");
	}

	/**
	 * 当前环境的全部账套
	 */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> list = new ArrayList<>();
		for (String pair : System.getProperty("mc.accounts", "").split(",")) {
			String[] ids = pair.trim().split(":", 3);
			if (ids.length >= 2) {
				list.add(getCorrectAccount(ids[1], ids[0]));
			}
		}
		return list;
	}

	/**
	 * 当前环境的全部租户(按 mc.accounts 中首次出现的顺序); 名称即 id
	 */
	public static List<TenantInfo> getAllTenantsByCurrentEnv() {
		return getAllAccountsOfCurrentEnv().stream().map(Account::getTenantId).distinct()
				.map(AccountUtils::getTenantByid).collect(Collectors.toList());
	}

	/**
	 * 取租户; 名称即 id
	 */
	public static TenantInfo getTenantByid(String tenantId) {
		TenantInfo tenant = new TenantInfo();
		tenant.setId(tenantId);
		tenant.setName(tenantId);
		return tenant;
	}

	/**
	 * 租户下的全部账套
	 */
	public static List<Account> getAllAccounts(String tenantId) {
		return getAllAccountsOfCurrentEnv().stream().filter(a -> a.getTenantId().equals(tenantId))
				.collect(Collectors.toList());
	}
}

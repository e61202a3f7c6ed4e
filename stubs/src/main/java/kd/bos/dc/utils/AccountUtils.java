/* Stand-in for the management centre's account directory (not in this tree): accounts come from the setting mc.accounts. */
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the management centre's account directory, which is not in this tree: the
 * accounts of the current environment are read from the setting {@code mc.accounts},
 * {@code tenantId:accountId} pairs separated by {@code ,}.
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
			String[] ids = pair.trim().split(":", 2);
			if (ids.length == 2 && ids[0].equals(tenantId) && ids[1].equals(accountId)) {
				Account account = new Account();
				account.setTenantId(tenantId);
				account.setAccountId(accountId);
				return account;
			}
		}
		throw new IllegalArgumentException("account " + accountId + " of tenant " + tenantId + " not found");
	}
}

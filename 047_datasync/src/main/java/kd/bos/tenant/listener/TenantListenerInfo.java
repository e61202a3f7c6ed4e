/*
 * Immutable holder of the account list handed to tenant listeners; the list itself is shared, not
 * copied.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * 一次租户变化涉及的账套
 */
public class TenantListenerInfo {

    private final List<Account> accountList;

    public TenantListenerInfo(List<Account> accountList) {
        this.accountList = accountList;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}

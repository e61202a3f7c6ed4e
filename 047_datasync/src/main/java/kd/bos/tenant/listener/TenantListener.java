/*
 * Three callbacks, each given the affected accounts; TenantListenerManager dispatches only
 * onTenantChanged.
 */
package kd.bos.tenant.listener;

/**
 * 租户及其账套变化的监听者
 */
public interface TenantListener {

    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantChanged(TenantListenerInfo tenantListenerInfo);
}

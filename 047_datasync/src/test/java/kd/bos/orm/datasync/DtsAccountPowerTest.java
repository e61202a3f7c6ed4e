/*
 * Drives DtsAccountPower only from outside. Account changes go in through TenantListenerManager,
 * and the switch is read back under a fresh request context for each account. A Recorder
 * registered once logs every enable and disable callback. Each test uses its own account names
 * because recorded switches outlive a test, while the event list is cleared before each one.
 */
package kd.bos.orm.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * The per-account sync switch: tenant changes reach DtsAccountPower through its TenantListener,
 * set the switch that the current request's account reads, and tell the registered listeners only
 * when the flag changes.
 */
class DtsAccountPowerTest {

    /**
     * Static so that the single Recorder registered for the class can append to it.
     */
    private static final List<String> events = new ArrayList<>();

    public static class Recorder implements DtsAccountPowerListener {
        @Override
        public void enable(Account account) {
            events.add("enable " + account.getAccountId());
        }

        @Override
        public void disable(Account account) {
            events.add("disable " + account.getAccountId());
        }
    }

    @BeforeAll
    static void cluster() {
        System.setProperty("clusterName", "dtspower");
        DtsAccountPower.registerListener(new Recorder());
    }

    @BeforeEach
    void start() {
        events.clear();
        ThreadLifeCycleManager.start();
    }

    @AfterEach
    void end() {
        // Cleared even when a test fails, so a global switch left off cannot leak into the next
        // test.
        System.clearProperty("dts.sync.enable");
        ThreadLifeCycleManager.end();
    }

    private static void change(String account, boolean dtsEnable) {
        Account a = new Account();
        a.setTenantId("pt");
        a.setAccountId(account);
        a.setDtsEnable(dtsEnable);
        // Reports one account of tenant pt through the same path a real tenant change takes.
        TenantListenerManager.onTenantChanged(new TenantListenerInfo(Collections.singletonList(a)));
    }

    private static boolean enabledFor(String account) {
        // The check reads the current request's account, so the context is set first.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("pt");
        rc.setAccountId(account);
        return DtsAccountPower.isAccountDtsEnable();
    }

    @Test
    void tenantChangesSetTheSwitchAndTellListenersOfChanges() {
        assertFalse(enabledFor("p1"), "an account never recorded is off");
        change("p1", true);
        // The repeated change flips nothing and adds no event. Later, p2 going off from
        // never-recorded adds none either.
        change("p1", true);
        assertTrue(enabledFor("p1"));
        change("p1", false);
        assertFalse(enabledFor("p1"));
        change("p2", false);
        assertFalse(enabledFor("p2"));
        assertEquals(List.of("enable p1", "disable p1"), events);
    }

    @Test
    void globalSwitchOffDisablesEveryAccountAndStillRecordsChanges() {
        change("p3", true);
        System.setProperty("dts.sync.enable", "false");
        assertFalse(enabledFor("p3"));
        // The change is stored while the global switch is off, since p3 still reads off once it
        // clears, yet no disable event reaches the listener.
        change("p3", false);
        System.clearProperty("dts.sync.enable");
        assertFalse(enabledFor("p3"));
        assertEquals(List.of("enable p3"), events);
    }
}

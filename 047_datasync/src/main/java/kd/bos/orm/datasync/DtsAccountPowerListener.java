/*
 * Contract for parties told when an account's sync switch turns on or off.
 */
package kd.bos.orm.datasync;

import kd.bos.dc.api.model.Account;

/**
 * 账套dts开关变化的监听者, 由DtsAccountPower通知
 */
public interface DtsAccountPowerListener {

    void enable(Account account);

    void disable(Account account);
}

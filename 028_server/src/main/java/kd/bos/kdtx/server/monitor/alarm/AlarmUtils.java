/*
 * Sends a retry-failure SMS for a transaction to the phone numbers stored on its scene, with a
 * per-xid throttle held in memory. sendWarnMessage checks the enable switch, then the interval,
 * then loads the phones. It formats a localized text and sends one message per comma-separated
 * number, using the settings that smsConfig reads.
 */
package kd.bos.kdtx.server.monitor.alarm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.server.monitor.alarm.impl.SmsUtils;
import kd.bos.util.StringUtils;

/**
 * Alarms of transactions that retries could not finish: an SMS to the phones of the transaction's
 * scene (kdtx.alarm.enable, the SMS API settings kdtx.alarm.sms.*), at most once per xid and
 * kdtx.alarm.interval.time seconds.
 */
public class AlarmUtils {

    /**
     * Last send time per xid on this node. It is written only after every phone was sent to, so an
     * exception in the send loop leaves the xid unthrottled.
     */
    private static final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    public static void sendWarnMessage(String xid, String sceneName, String type) throws Exception {
        if (!DtxConfig.isAlarmMessageEnable()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSent.get(xid);
        // The interval is in seconds and is converted to milliseconds. Example: with an interval
        // of 600 and a last send at time t, a call at t+300000 ms returns here, while a call at
        // t+600000 ms sends.
        if (last != null && now - last < DtxConfig.getAlarmIntervalTime() * 1000L) {
            return;
        }
        String phones = DB.query(DBRoute.base, "SELECT ts.fphone FROM t_cbs_dtx_transaction tc "
                + "INNER JOIN t_cbs_dtx_tx_scenes ts ON tc.fscenes_tx_id = ts.fid WHERE tc.fxid = ?",
                new Object[]{xid}, rs -> rs.next() ? rs.getString(1) : null);
        // If the phones are empty or the transaction row was not found, nothing is sent and the
        // throttle is not set.
        if (StringUtils.isEmpty(phones)) {
            return;
        }
        String text = String.format(BosRes.get("bos-kdtx-server", "AlarmUtils_0", "分布式事务 %s(%s) 重试 %s 未成功，请处理"),
                xid, sceneName == null ? "" : sceneName, type);
        Map<String, String> config = smsConfig();
        // Numbers are split on commas and trimmed, so a value of 1, 2 sends to 1 and to 2.
        for (String phone : phones.split(",")) {
            SmsUtils.sendSmsMessage(phone.trim(), text, config);
        }
        lastSent.put(xid, now);
        ExceptionLogger.info(AlarmUtils.class, "KdtxMonitorLog alarm sent for xid " + xid);
    }

    /**
     * The SMS API settings kdtx.alarm.sms.*, as SmsUtils takes them (also for 021's HA monitor).
     */
    public static Map<String, String> smsConfig() {
        // A missing property is put as a null value, so every key is always present in the map.
        Map<String, String> config = new HashMap<>();
        for (String key : new String[]{"apiUrl", "clientID", "clientPwd", "smsCode", "signature", "countryCode", "proxyHost", "proxyPort", "proxyScheme"}) {
            config.put(key, System.getProperty("kdtx.alarm.sms." + key));
        }
        return config;
    }
}

/*
 * Stateless checks read from system properties each time they are called, so property changes take
 * effect without a restart.
 */
package kd.bos.eye.api.sso;

import kd.bos.util.StringUtils;

/**
 * 第三方联登的开关与 IP 白名单: monitor.sso.&lt;client&gt;.enable (默认关闭),
 * monitor.sso.&lt;client&gt;.whitelist (逗号分隔的 IP, 未配置时不限制)
 */
public class WhitelistVerify {

    private static final String PREFIX = "monitor.sso.";

    public static boolean isClientEnable(String client) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent or other value leaves the client disabled.
        return StringUtils.isNotEmpty(client) && Boolean.getBoolean(PREFIX + client + ".enable");
    }

    public static boolean isClientWhite(String client, String ip) {
        String whitelist = System.getProperty(PREFIX + client + ".whitelist");
        if (StringUtils.isEmpty(whitelist)) {
            return true;
        }
        // Entries are trimmed and compared as exact strings, so a list such as "a, b" matches
        // either address. Ranges and masks are not understood.
        for (String white : whitelist.split(",")) {
            if (white.trim().equals(ip)) {
                return true;
            }
        }
        return false;
    }
}

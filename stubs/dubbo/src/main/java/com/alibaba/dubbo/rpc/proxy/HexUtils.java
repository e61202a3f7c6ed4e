/*
 * Stand-in for a member of the patched Dubbo that 001_kd was built on (see README): bytes as
 * lower-case hex text and back (java.util.HexFormat).
 */
package com.alibaba.dubbo.rpc.proxy;

import java.util.HexFormat;

public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] fromHex(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}

/*
 * Static helpers that split a channel id at its first ':' into type and inner id.
 */
package kd.bos.algox.datachannel;

/**
 * Channel ids "type:id"; an id without a type belongs to the default channel factory.
 */
public class TypedIdSerde {

    public static String decodeType(String channelId) {
        int i = channelId.indexOf(':');
        // For example "a:b:c" gives "a"; with no ':' the type is null.
        return i < 0 ? null : channelId.substring(0, i);
    }

    public static String decodeId(String channelId) {
        int i = channelId.indexOf(':');
        // Everything after the first ':', so "a:b:c" gives "b:c"; with no ':' the whole id comes
        // back.
        return i < 0 ? channelId : channelId.substring(i + 1);
    }
}

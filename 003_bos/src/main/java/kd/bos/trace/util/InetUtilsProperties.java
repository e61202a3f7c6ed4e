package kd.bos.trace.util;

/**
 * Options of InetUtils; the defaults look at every interface.
 */
public class InetUtilsProperties {
}

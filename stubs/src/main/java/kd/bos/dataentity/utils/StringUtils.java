package kd.bos.dataentity.utils;

/**
 * Stand-in (stubs/) for the string helpers of the platform's entity layer: the platform's own
 * kd.bos.util.StringUtils under this name.
 */
public class StringUtils extends kd.bos.util.StringUtils {
}

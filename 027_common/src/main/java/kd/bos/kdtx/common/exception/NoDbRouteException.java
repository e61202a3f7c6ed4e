/*
 * Only the default constructor exists, so message, cause and ErrorCode all stay null.
 */
package kd.bos.kdtx.common.exception;

public class NoDbRouteException extends KdtxException {
}

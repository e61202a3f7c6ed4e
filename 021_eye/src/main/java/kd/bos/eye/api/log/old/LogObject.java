package kd.bos.eye.api.log.old;

/**
 * A log entry of the old query: the same fields as the new one.
 */
public class LogObject extends kd.bos.eye.api.log.LogObject {
}

package kd.bos.eye.util;

/**
 * GET calls of the thread pages to other nodes (032's HttpClients).
 */
public class HttpClients extends kd.bos.monitor.util.HttpClients {
}

package kd.bos.service;

/**
 * The RPC dispatch service of the platform; its provider entries are named after this interface.
 */
public interface DispatchService {
}

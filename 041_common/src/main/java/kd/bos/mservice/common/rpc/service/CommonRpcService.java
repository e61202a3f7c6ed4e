/*
 * Single-method contract for a generic RPC call; the caller chooses the result type.
 */
package kd.bos.mservice.common.rpc.service;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;

@FunctionalInterface
public interface CommonRpcService {

	<T> T invoke(CommonRpcParam param);
}

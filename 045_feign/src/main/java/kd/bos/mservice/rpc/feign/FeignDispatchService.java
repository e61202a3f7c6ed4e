/*
 * Server-side contract that runs the method a CommonRpcParam names; codecType says how its
 * arguments were encoded.
 */
package kd.bos.mservice.rpc.feign;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;

/**
 * The dispatch entry of RPC over Feign: calls the interface method that the parameter names on
 * the service registered for that interface, its arguments coded by codecType.
 */
public interface FeignDispatchService {

	Object invoke(String codecType, CommonRpcParam commonRpcParam);
}

/*
 * Defines the RPC failure codes, each tied to a fixed int, and turns a failure into a readable
 * message. getMsgByCode switches on the raw int from an RpcErrorInfo rather than on the enum. Each
 * case builds the resource key PREFIX_ERROR_CODE plus the matching constant's code. It then passes
 * Resources.get its own set of values taken from the info, in an order that must match the
 * placeholders in that resource text. Codes with no case give null.
 */
package kd.bos.mservice.common.exception;

import kd.bos.bundle.Resources;

public enum RpcErrorCode {
	/**
	 * 集群销毁.
	 */
	consumerClusterDestory(1000),

	/**
	 * 远程不存在提供者.
	 */
	consumerClusterNoProvider(4),

	/**
	 * 未找到提供者调用.
	 */
	consumerInvokerNotFound(1001),

	/**
	 * 远程服务网络异常.
	 */
	consumerProviderNetworkClose(1002),

	/**
	 * 远程发送通道异常.
	 */
	consumerSendChannelClose(1004),

	/**
	 * 远程服务网络异常.
	 */
	consumerNetwork(1007),

	/**
	 * 服务调用超时.
	 */
	consumerTimeOut(1008),
	/**
	 * 提供者执行异常.
	 */
	providerExecute(2000),
	/**
	 * 远程服务调用超时.
	 */
	providerTimeOut(2004),
	/**
	 * 返回远程服务的通道已关闭.
	 */
	providerSendChanelClose(2006),
	/**
	 * 远程服务未响应.
	 */
	providerNotResponse(2008);
	
	/**
	 * Resource project under which every message key below is looked up.
	 */
	public static final String PROJECT_NAME="bos-mservice-sdk-common";

	/**
	 * Message keys are this prefix plus the numeric code, so consumerTimeOut resolves the key
	 * "RpcErrorCode_1008".
	 */
	public static final String PREFIX_ERROR_CODE = "RpcErrorCode_";

	/**
	 * 错误码.
	 */
	public final int code;

	RpcErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The cases cover the same codes as the constants, so adding a constant also needs a case here
	 * and a resource entry. The empty string is the fallback text passed to Resources.get.
	 */
	public static String getMsgByCode(RpcErrorInfo rpcErrorInfo) {
		String instanceId = rpcErrorInfo.getInstanceId();
		String timeout = rpcErrorInfo.getTimeout();
		String remoteIp = rpcErrorInfo.getRemoteIp();
		String apiName = rpcErrorInfo.getApiName();
		String appIdName = rpcErrorInfo.getAppIdName();
		String logId=rpcErrorInfo.getLogId();
		
		String msg = null;
		switch (rpcErrorInfo.getErrorCode()) {
		case 1000:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerClusterDestory.getCode(),"", new Object[] { apiName, appIdName,logId });
			break;
		case 1001:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerInvokerNotFound.getCode(),"", new Object[] { apiName, appIdName,logId });
			break;
		case 1002:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerProviderNetworkClose.getCode(),"", new Object[] { apiName, appIdName,logId });
			break;
		case 1004:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerSendChannelClose.getCode(),"", new Object[] { apiName, remoteIp,logId });
			break;
		case 1007:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerNetwork.getCode(),"", new Object[] { apiName,logId });
			break;
		case 1008:
			// For code 1008 the arguments are {apiName, timeout, logId}, so the resource text's
			// first placeholder is the API name and its second is the timeout string.
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerTimeOut.getCode(),"", new Object[] { apiName, timeout,logId });
			break;
		case 4:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+consumerClusterNoProvider.getCode(),"", new Object[] { apiName, appIdName,logId });
			break;
		case 2000:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+providerExecute.getCode(),"", new Object[] { apiName, appIdName, instanceId,logId });
			break;
		case 2004:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+providerTimeOut.getCode(),"", new Object[] { apiName, appIdName, remoteIp,timeout,logId });
			break;
		case 2006:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+providerSendChanelClose.getCode(),"", new Object[] { apiName, remoteIp,logId });
			break;
		case 2008:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE+providerNotResponse.getCode(),"", new Object[] { apiName,timeout, appIdName, instanceId,logId });
			break;
		// A code with no case, including 0 from an RpcErrorInfo whose code was never set, returns
		// null, so callers must handle a missing message.
		default:
			msg = null;
			break;
		}
		return msg;
	}
}

/*
 * Wraps an existing RemoteInvocationResult by copying its exception and value into this object. It
 * also keeps the original result and a codec type string that callers read to choose a serializer.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * 用于序列化结果的包装类。
 * 将根据类型判断如何选择序列化器
 */
public class RemoteInvocationResultWrapper extends RemoteInvocationResult {

	private static final long serialVersionUID = 1L;
	private RemoteInvocationResult result;

    private String dataCodecType;
    public String getDataCodecType() {
        return dataCodecType;
    }

    public RemoteInvocationResultWrapper(RemoteInvocationResult result,String dataCodecType) {
    	this.result=result;
    	this.dataCodecType=dataCodecType;
    	setException(result.getException());
    	setValue(result.getValue());
	}

	public RemoteInvocationResult getResult() {
		return result;
	}

}

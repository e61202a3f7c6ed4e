/*
 * Turns failed Feign responses into RpcException types. A missing body is rejected first. If a
 * content-type value carries the binary serialization marker, the server's error object is
 * deserialized and rethrown as a server exception. Otherwise Feign classifies the status: a 503
 * becomes a standard "invoker not found" message built by ExceptionStandardHandler, and every
 * other status goes to the default decoder. Exceptions that are not RpcException are wrapped, so
 * decode either returns the default decoder's exception or throws an RpcException.
 */
package kd.bos.mservice.rpc.feign.codec;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.Collection;

import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.exception.ExceptionStandardHandler;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KDErrorDecoder extends ErrorDecoder.Default {
    private static final Logger log = LoggerFactory.getLogger(KDErrorDecoder.class);

    @Override
    public Exception decode(String s, Response response) {
        // A response with no body makes decode throw instead of returning an exception.
        if (response.body() == null) {
            String msg = "feign response`s body is null";
            log.error(msg);
            throw new RpcException(msg);
        }
        Collection<String> collection = response.headers().get("content-type");
        if (collection != null) {
            // Exceptions thrown inside the lambda are unchecked and leave decode at once. A
            // matching content type always throws, so the code after this block runs only when no
            // header value matches.
            collection.forEach(contentType -> {
                //序列化的流传送到的错误，可能是对方服务异常导致
                if (contentType.contains("application/xx-kd-serialization")) {
                    Object errMsg;
                    try {
                        // The body stream is consumed here, so it cannot be read again afterwards.
                        errMsg = KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(response.body().asInputStream(), null);
                    } catch (IOException e) {
                        log.warn("KDErrorDecoder getDefaultBinarySerializer deserialize error", e);
                        throw new RpcException.RpcClientException("KDErrorDecoder getDefaultBinarySerializer deserialize error", e);
                    }
                    if (errMsg instanceof String) {
                        throw new RpcException.RpcServerException((String) errMsg);
                    } else if (errMsg instanceof RpcException.RpcServerException) {
                        log.error("Server exception:", (RpcException.RpcServerException) errMsg);
                        throw (RpcException.RpcServerException) errMsg;
                    } else if (errMsg instanceof Throwable) {
                        log.error("Server exception:", errMsg);
                        throw new RpcException.RpcServerException((Throwable) errMsg);
                    } else if (!(errMsg instanceof String)) {
                        String err = "Received an exception object that cannot be resolved, unknown exception on the server";
                        log.warn(err, errMsg);
                        throw new RpcException(err);
                    }
                }
            });
        }

        //另一种提示错误的方式就是抛出feigns的错误。
        try {
            // errorStatus maps the HTTP status to a FeignException subclass; status 503 yields
            // ServiceUnavailable.
            FeignException exception = FeignException.errorStatus(s, response);
            if (exception instanceof FeignException.ServiceUnavailable) {
                RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
                // The new error info carries only the code; the handler fills in the API and app
                // names from the request and the thread.
                rpcErrorInfo.setErrorCode(RpcErrorCode.consumerInvokerNotFound.getCode());
                s = ExceptionStandardHandler.getFeignStandardErrorMessage(response.request(), rpcErrorInfo);
                //找不到实例就记error
                log.error(s);
                throw new RpcException.RpcServiceUnavailableException(s);
            }
            // 使用父类方法进行处理
            return super.decode(s, response);
        } catch (Exception e) {
            // The RpcException thrown for 503 passes through unchanged instead of being wrapped a
            // second time.
            if (e instanceof RpcException) {
                throw e;
            }
            log.error("KDErrorDecoder parse contentType of toString error", e);
            throw new RpcException("KDErrorDecoder parse contentType of toString error", e);
        }
    }
}

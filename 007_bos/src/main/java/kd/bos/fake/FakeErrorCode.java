/*
 * Holds error codes for the fake Redis and MQ services. Each code name gets the prefix bos.fake.,
 * and each message text is fetched once, when the class initialises.
 */
package kd.bos.fake;

import java.util.function.Function;

import kd.bos.exception.ErrorCode;
import kd.bos.util.resource.Resources;

public class FakeErrorCode {
	
	public final static ErrorCode redisTypeNotMatch = code("RedisTypeNotMatch", getStaticContent(Resources.getString("数据类型不匹配，%s", "FakeErrorCode_0", "bos-fake"), (c)-> c));
	public final static ErrorCode redisIndexOutOfArray = code("RedisTypeNotMatch", getStaticContent(Resources.getString("超出范围，%s", "FakeErrorCode_1", "bos-fake"), (c)-> c));
	public final static ErrorCode redisFakeMethodNotImpl = code("redisFakeMethodNotImpl", getStaticContent("redis fake " + Resources.getString("方法未实现", "FakeErrorCode_2", "bos-fake"), (c)-> c));
	public final static ErrorCode mqFakeInitException = code("mqFakeInitException", "mq fake init exception, %s");
	
	private static final ErrorCode code(String errorCode, String message) {
		return new ErrorCode("bos.fake." + errorCode, message);
	}
	
	/**
	 * Applies the given function to the content; every caller passes the identity function, so the
	 * localised string comes back unchanged.
	 */
	private static String getStaticContent(String content, Function<String, String> function) {
		return function.apply(content);
	}
}

/*
 * Declares the price service and its implementation. The implementation returns the code followed
 * by " x" and the count, and rejects a count of zero or less. The tests use both outcomes.
 */
package kd.bos.mservice.rpc.feign;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;
import kd.bos.mservice.spi.define.JavaType;

/**
 * The service the tests call over Feign: service "price" (path /price/price), listed for 034's
 * annotation define in the test resources' META-INF/kd/kservices/annotation.
 */
public interface PriceService {

	String price(String code, int count);

	@KService(group = "_sys", name = "price", appIds = "*", transprotocalType = "http", dataCodec = "javaobj")
	class Impl implements PriceService {
		@Override
		@KServiceMethod(name = "price", description = "code times count")
		public String price(@KServiceParam(paramName = "code", paramType = JavaType.STRING) String code,
				@KServiceParam(paramName = "count", paramType = JavaType.INT) int count) {
			// A count of zero or less throws, which gives the tests' error paths their message: -1
			// gives "count must be positive: -1".
			if (count <= 0) {
				throw new IllegalArgumentException("count must be positive: " + count);
			}
			return code + " x" + count;
		}
	}
}

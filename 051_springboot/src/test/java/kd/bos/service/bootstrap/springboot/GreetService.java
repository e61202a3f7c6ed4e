/*
 * Declares the two calls another node makes and implements them in Impl, which the KService
 * annotation exposes as service greet over rpc and http with Java-object data coding. greet
 * answers with the appName system property of the JVM that runs it, so a caller can tell which
 * node served it. fail always throws.
 */
package kd.bos.service.bootstrap.springboot;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;
import kd.bos.mservice.spi.define.JavaType;

/**
 * The service that one node provides to another in FeignBetweenNodesTest and
 * AssemblyBetweenNodesTest: service "greet" (paths /greet/greet, /greet/fail), over rpc and http,
 * listed for 034's annotation define in the test resources' META-INF/kd/kservices/annotation. Its
 * answer names the node's app.
 */
public interface GreetService {

	String greet(String name);

	String fail(String name);

	@KService(group = "_sys", name = "greet", appIds = "*", transprotocalType = { "rpc", "http" }, dataCodec = "javaobj")
	class Impl implements GreetService {
		@Override
		@KServiceMethod(name = "greet", description = "greets from this node's app")
		public String greet(@KServiceParam(paramName = "name", paramType = JavaType.STRING) String name) {
			// With appName nodea and the name B, the answer is hello B from nodea; if appName is
			// unset, the answer ends in null.
			return "hello " + name + " from " + System.getProperty("appName");
		}

		@Override
		@KServiceMethod(name = "fail", description = "refuses to greet")
		public String fail(@KServiceParam(paramName = "name", paramType = JavaType.STRING) String name) {
			throw new IllegalStateException("no greeting for " + name);
		}
	}
}

/*
 * Serves a Nacos client's gRPC calls from in-memory maps. Unary requests go through handle and
 * answer, which pick the reply by request type. A bidirectional stream becomes a connection's push
 * channel once its setup request arrives. Subscriptions, config listeners and registrations are
 * keyed by connection, so disconnected drops them and pushes the resulting service changes.
 * serviceChanged and configChanged reach only connections whose stream is still open.
 */
package kd.bos.stubs.nacos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.nacos.api.config.remote.request.ConfigBatchListenRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigChangeNotifyRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigPublishRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigQueryRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigRemoveRequest;
import com.alibaba.nacos.api.config.remote.response.ConfigChangeBatchListenResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigPublishResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigQueryResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigRemoveResponse;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.remote.NamingRemoteConstants;
import com.alibaba.nacos.api.naming.remote.request.InstanceRequest;
import com.alibaba.nacos.api.naming.remote.request.NotifySubscriberRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceQueryRequest;
import com.alibaba.nacos.api.naming.remote.request.SubscribeServiceRequest;
import com.alibaba.nacos.api.naming.remote.response.InstanceResponse;
import com.alibaba.nacos.api.naming.remote.response.QueryServiceResponse;
import com.alibaba.nacos.api.naming.remote.response.SubscribeServiceResponse;
import com.alibaba.nacos.api.remote.request.ConnectionSetupRequest;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.request.ServerRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.MD5Utils;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * Stand-in for a Nacos 2.x server (no Nacos server of the 2.x line is served), for tests and for the
 * README's start ({@code java -cp "target/lib/*" kd.bos.stubs.nacos.NacosTestServer [port]}, 8848 by
 * default): the gRPC calls that nacos-client 2.2.0 makes, on 127.0.0.1 at the client's server port + 1000, with
 * instances and configurations kept in memory. Naming: register and deregister (ephemeral
 * instances end with their connection), query and subscribe, with changes pushed to subscribers.
 * Config: query, publish (with compare-and-set), remove and listen, with changes pushed to
 * listeners. The messages are the client's own request and response classes.
 */
public class NacosTestServer implements AutoCloseable {

	private static final int PORT_OFFSET = 1000;
	private static final Context.Key<String> CONNECTION = Context.key("connection");

	private final Server server;
	private final AtomicLong pushIds = new AtomicLong();
	/** connection id (the client's address) → its stream for pushes */
	private final Map<String, StreamObserver<Payload>> streams = new ConcurrentHashMap<>();
	/** namespace@@group@@service → "ip:port:cluster" → instance and the connection that registered it */
	private final Map<String, Map<String, Registered>> services = new ConcurrentHashMap<>();
	/** namespace@@group@@service → connection → subscribed clusters */
	private final Map<String, Map<String, String>> subscribers = new ConcurrentHashMap<>();
	/** tenant@@group@@dataId → content */
	private final Map<String, String> configs = new ConcurrentHashMap<>();
	/** tenant@@group@@dataId → listening connections */
	private final Map<String, Set<String>> listeners = new ConcurrentHashMap<>();

	private static final class Registered {
		final Instance instance;
		final String connection;

		Registered(Instance instance, String connection) {
			this.instance = instance;
			this.connection = connection;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		NacosTestServer nacos = new NacosTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
		System.out.println("Nacos stand-in for serverAddr " + nacos.getServerAddr());
		// gRPC's threads are daemons
		nacos.server.awaitTermination();
	}

	public NacosTestServer() throws IOException {
		this(0);
	}

	/**
	 * @param port the port the clients are given (serverAddr), 0 for any free one
	 */
	public NacosTestServer(int port) throws IOException {
		// the client's request and response classes by their payload type names, as a client in this JVM would fill them
		PayloadRegistry.init();
		MethodDescriptor.Marshaller<Payload> marshaller = new MethodDescriptor.Marshaller<Payload>() {
			@Override
			public InputStream stream(Payload value) {
				return new ByteArrayInputStream(value.toByteArray());
			}

			@Override
			public Payload parse(InputStream stream) {
				try {
					return Payload.parseFrom(stream);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
		MethodDescriptor<Payload, Payload> request = MethodDescriptor.newBuilder(marshaller, marshaller)
				.setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("Request/request").build();
		MethodDescriptor<Payload, Payload> biStream = MethodDescriptor.newBuilder(marshaller, marshaller)
				.setType(MethodDescriptor.MethodType.BIDI_STREAMING)
				.setFullMethodName("BiRequestStream/requestBiStream").build();
		ServerServiceDefinition requests = ServerServiceDefinition.builder("Request")
				.addMethod(request, ServerCalls.asyncUnaryCall((payload, out) -> {
					out.onNext(GrpcUtils.convert(handle(GrpcUtils.parse(payload))));
					out.onCompleted();
				})).build();
		ServerServiceDefinition streamDef = ServerServiceDefinition.builder("BiRequestStream")
				.addMethod(biStream, ServerCalls.asyncBidiStreamingCall(this::openStream)).build();
		// a connection is known by the client's address: its check, stream and requests share one channel
		ServerInterceptor connection = new ServerInterceptor() {
			@Override
			public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call,
					io.grpc.Metadata headers, io.grpc.ServerCallHandler<Q, R> next) {
				// The connection id is the client's remote address, where a Nacos server generates
				// its own id for each connection.
				String id = String.valueOf(call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
				return Contexts.interceptCall(Context.current().withValue(CONNECTION, id), call, headers, next);
			}
		};
		// Binds only to loopback, unlike a Nacos server. Port 0 takes any free gRPC port, from
		// which getServerAddr subtracts the offset.
		server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + PORT_OFFSET))
				.addService(ServerInterceptors.intercept(requests, connection))
				.addService(ServerInterceptors.intercept(streamDef, connection)).build().start();
	}

	/**
	 * The address to give the client (serverAddr): its gRPC port is this port + 1000
	 */
	public String getServerAddr() {
		return "127.0.0.1:" + (server.getPort() - PORT_OFFSET);
	}

	@Override
	public void close() {
		server.shutdownNow();
	}

	private StreamObserver<Payload> openStream(StreamObserver<Payload> out) {
		String connection = CONNECTION.get();
		return new StreamObserver<Payload>() {
			@Override
			public void onNext(Payload payload) {
				// the client's answers to pushes need nothing
				if (GrpcUtils.parse(payload) instanceof ConnectionSetupRequest) {
					streams.put(connection, out);
				}
			}

			@Override
			public void onError(Throwable t) {
				disconnected(connection);
			}

			@Override
			public void onCompleted() {
				disconnected(connection);
				out.onCompleted();
			}
		};
	}

	private void disconnected(String connection) {
		streams.remove(connection);
		subscribers.values().forEach(m -> m.remove(connection));
		listeners.values().forEach(s -> s.remove(connection));
		for (Map.Entry<String, Map<String, Registered>> service : services.entrySet()) {
			// No health check runs here: each instance keeps the healthy flag its client sent.
			// Only ephemeral instances are removed, and only when their connection ends.
			if (service.getValue().values().removeIf(r -> connection.equals(r.connection) && r.instance.isEphemeral())) {
				serviceChanged(service.getKey());
			}
		}
	}

	private Response handle(Object message) {
		Request request = (Request) message;
		Response response = answer(request, CONNECTION.get());
		response.setRequestId(request.getRequestId());
		return response;
	}

	private Response answer(Request request, String connection) {
		if (request instanceof ServerCheckRequest) {
			return new ServerCheckResponse(connection);
		}
		if (request instanceof HealthCheckRequest) {
			return new HealthCheckResponse();
		}
		if (request instanceof InstanceRequest) {
			InstanceRequest r = (InstanceRequest) request;
			String key = serviceKey(r.getNamespace(), r.getGroupName(), r.getServiceName());
			Instance instance = r.getInstance();
			String at = instance.getIp() + ":" + instance.getPort() + ":" + instance.getClusterName();
			if (NamingRemoteConstants.REGISTER_INSTANCE.equals(r.getType())) {
				instance.setServiceName(r.getGroupName() + "@@" + r.getServiceName());
				services.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(at, new Registered(instance, connection));
			} else {
				services.getOrDefault(key, new ConcurrentHashMap<>()).remove(at);
			}
			serviceChanged(key);
			return new InstanceResponse(r.getType());
		}
		if (request instanceof SubscribeServiceRequest) {
			SubscribeServiceRequest r = (SubscribeServiceRequest) request;
			String key = serviceKey(r.getNamespace(), r.getGroupName(), r.getServiceName());
			String clusters = r.getClusters() == null ? "" : r.getClusters();
			Map<String, String> subs = subscribers.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
			if (r.isSubscribe()) {
				subs.put(connection, clusters);
			} else {
				subs.remove(connection);
			}
			return new SubscribeServiceResponse(200, "success", serviceInfo(key, clusters, false));
		}
		if (request instanceof ServiceQueryRequest) {
			ServiceQueryRequest r = (ServiceQueryRequest) request;
			String key = serviceKey(r.getNamespace(), r.getGroupName(), r.getServiceName());
			return QueryServiceResponse.buildSuccessResponse(
					serviceInfo(key, r.getCluster() == null ? "" : r.getCluster(), r.isHealthyOnly()));
		}
		if (request instanceof ConfigQueryRequest) {
			ConfigQueryRequest r = (ConfigQueryRequest) request;
			String content = configs.get(configKey(r.getTenant(), r.getGroup(), r.getDataId()));
			if (content == null) {
				return ConfigQueryResponse.buildFailResponse(ConfigQueryResponse.CONFIG_NOT_FOUND, "config data not exist");
			}
			ConfigQueryResponse response = ConfigQueryResponse.buildSuccessResponse(content);
			response.setMd5(md5(content));
			// lastModified is the time of this query, not the time the content was last published
			// as a Nacos server reports.
			response.setLastModified(System.currentTimeMillis());
			return response;
		}
		if (request instanceof ConfigPublishRequest) {
			ConfigPublishRequest r = (ConfigPublishRequest) request;
			String key = configKey(r.getTenant(), r.getGroup(), r.getDataId());
			synchronized (configs) {
				String casMd5 = r.getCasMd5();
				if (casMd5 != null && !casMd5.isEmpty() && !casMd5.equals(md5(configs.get(key)))) {
					return ConfigPublishResponse.buildFailResponse(400, "cas publish fail, md5 differs");
				}
				configs.put(key, r.getContent());
			}
			configChanged(key, r.getDataId(), r.getGroup(), r.getTenant());
			return ConfigPublishResponse.buildSuccessResponse();
		}
		if (request instanceof ConfigRemoveRequest) {
			ConfigRemoveRequest r = (ConfigRemoveRequest) request;
			String key = configKey(r.getTenant(), r.getGroup(), r.getDataId());
			if (configs.remove(key) != null) {
				configChanged(key, r.getDataId(), r.getGroup(), r.getTenant());
			}
			return ConfigRemoveResponse.buildSuccessResponse();
		}
		if (request instanceof ConfigBatchListenRequest) {
			ConfigBatchListenRequest r = (ConfigBatchListenRequest) request;
			ConfigChangeBatchListenResponse response = new ConfigChangeBatchListenResponse();
			for (ConfigBatchListenRequest.ConfigListenContext c : r.getConfigListenContexts()) {
				String key = configKey(c.getTenant(), c.getGroup(), c.getDataId());
				Set<String> connections = listeners.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
				if (r.isListen()) {
					connections.add(connection);
					if (!Objects.equals(md5(configs.get(key)), c.getMd5())) {
						response.addChangeConfig(c.getDataId(), c.getGroup(), c.getTenant());
					}
				} else {
					connections.remove(connection);
				}
			}
			return response;
		}
		// Any request type not matched above gets a 501 error response, where a Nacos server
		// serves many more kinds.
		return ErrorResponse.build(501, "not served here: " + request.getClass().getSimpleName());
	}

	private static String serviceKey(String namespace, String group, String service) {
		return namespace + "@@" + group + "@@" + service;
	}

	private static String configKey(String tenant, String group, String dataId) {
		return (tenant == null ? "" : tenant) + "@@" + group + "@@" + dataId;
	}

	private static String md5(String content) {
		return content == null ? "" : MD5Utils.md5Hex(content, "UTF-8");
	}

	private ServiceInfo serviceInfo(String key, String clusters, boolean healthyOnly) {
		String[] names = key.split("@@", 3);
		ServiceInfo info = new ServiceInfo();
		info.setGroupName(names[1]);
		info.setName(names[2]);
		info.setClusters(clusters);
		info.setLastRefTime(System.currentTimeMillis());
		List<Instance> hosts = new ArrayList<>();
		for (Registered r : services.getOrDefault(key, new ConcurrentHashMap<>()).values()) {
			Instance i = r.instance;
			if ((clusters.isEmpty() || List.of(clusters.split(",")).contains(i.getClusterName()))
					&& (!healthyOnly || i.isHealthy())) {
				hosts.add(i);
			}
		}
		info.setHosts(hosts);
		return info;
	}

	private void serviceChanged(String key) {
		for (Map.Entry<String, String> sub : subscribers.getOrDefault(key, new ConcurrentHashMap<>()).entrySet()) {
			NotifySubscriberRequest push = NotifySubscriberRequest
					.buildNotifySubscriberRequest(serviceInfo(key, sub.getValue(), false));
			push(sub.getKey(), push);
		}
	}

	private void configChanged(String key, String dataId, String group, String tenant) {
		for (String connection : listeners.getOrDefault(key, Set.of())) {
			push(connection, ConfigChangeNotifyRequest.build(dataId, group, tenant));
		}
	}

	private void push(String connection, ServerRequest request) {
		StreamObserver<Payload> out = streams.get(connection);
		if (out != null) {
			request.setRequestId(String.valueOf(pushIds.incrementAndGet()));
			synchronized (out) {
				out.onNext(GrpcUtils.convert(request));
			}
		}
	}
}

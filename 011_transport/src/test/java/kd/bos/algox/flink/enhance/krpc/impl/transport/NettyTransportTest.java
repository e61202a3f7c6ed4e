/*
 * Tests NettyTransport end to end on loopback, using a DispatcherImpl whose handler records each
 * payload, returns a Map's size or "echo:" plus the value, and throws on "boom". One test covers
 * ask with a large map, an ask that fails, and tell. The other checks that a client whose first
 * connect was refused can connect once the server is up. Each test builds its own server on a free
 * port, and stop shuts down the server and the client event loop afterwards.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

class NettyTransportTest {

    /**
     * Written from dispatcher threads and read from the test thread, so it needs a thread-safe
     * list.
     */
    private final List<Object> handled = new CopyOnWriteArrayList<>();
    /**
     * One event-loop thread, shared by every client a test builds and shut down in stop.
     */
    private final NioEventLoopGroup clientGroup = new NioEventLoopGroup(1);
    private Server server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
        clientGroup.shutdownGracefully();
    }

    private NettyTransport transport() {
        NettyTransport transport = new NettyTransport();
        transport.setDispatcher(new DispatcherImpl(data -> {
            if ("boom".equals(data)) {
                throw new IllegalStateException("boom failed");
            }
            handled.add(data);
            return data instanceof Map ? ((Map<?, ?>) data).size() : "echo:" + data;
        }));
        return transport;
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed on return so the server
     * can bind that port next.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Object await(Client client, RemoteMsg msg) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        client.ask(msg, new Client.Call() {
            public void onSuccess(Object result) {
                answer.complete(result);
            }

            public void onFail(Throwable throwable) {
                answer.completeExceptionally(throwable);
            }
        });
        // Turns the callback into a blocking result: onFail completes the future exceptionally, so
        // get throws ExecutionException with the remote error as its cause, and a missing reply
        // fails after 10 seconds with TimeoutException.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    void askAndTellExchangePacketsThroughTheDispatcher() throws Exception {
        NettyTransport transport = transport();
        int port = freePort();
        server = transport.buildServer("127.0.0.1", port);
        server.start();
        Client client = transport.buildClient("127.0.0.1", port, clientGroup);
        client.connect();

        // larger than the 64 KiB stream buffers of the packet codec
        Map<String, Object> big = new HashMap<>();
        big.put("text", "x".repeat(200_000));
        big.put("n", 7L);
        // The answer is 2 because the handler returns the map's entry count; handled.get(0) must
        // then equal the original map, so nothing was cut on the way.
        assertEquals(2, await(client, new RemoteMsg(big)));
        assertEquals(big, handled.get(0));

        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> await(client, new RemoteMsg("boom")));
        // The IllegalStateException thrown on the server arrives with its type and message intact.
        assertTrue(failed.getCause() instanceof IllegalStateException);
        assertEquals("boom failed", failed.getCause().getMessage());

        client.tell(new RemoteMsg("told"));
        // tell gets no reply, so the test polls the handled list every 20 ms for up to 10 seconds
        // until the dispatcher has run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!handled.contains("told") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(handled.contains("told"));
        client.close();
    }

    @Test
    void aClientWhoseConnectFailedConnectsLater() throws Exception {
        NettyTransport transport = transport();
        int port = freePort();
        Client client = transport.buildClient("127.0.0.1", port, clientGroup);
        // No server is listening yet, so connect fails with ConnectException; the same client
        // object is reused below.
        assertThrows(ConnectException.class, client::connect);

        server = transport.buildServer("127.0.0.1", port);
        server.start();
        // A second connect on the same client succeeds once the server has started, and the ask
        // shows that the new channel carries traffic.
        client.connect();
        assertEquals("echo:again", await(client, new RemoteMsg("again")));
        client.close();
    }
}

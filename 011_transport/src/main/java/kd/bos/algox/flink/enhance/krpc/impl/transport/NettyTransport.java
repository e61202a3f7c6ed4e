/*
 * Builds Netty RPC servers and clients that share one serialization and compression setup, copying
 * this object's settings into each endpoint when it is built, so setters must run before
 * buildServer or buildClient. Both sides use the same pipeline: a 4-byte length prefix frames the
 * messages, and PacketDecoder and PacketEncoder turn each frame into or out of one object through
 * the configured Serialize. The server wraps each RequestPacket as a RemoteMsgPlus carrying a
 * NettyServerSender for its channel and posts it to the Dispatcher, which replies with
 * ResponsePackets. The client stores a Call under each request id in waitList before writing, and
 * its inbound handler completes and removes that Call when a response with the same id arrives.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import com.alibaba.dubbo.remoting.transport.netty4.ByteBufAllocatorFactory;
import com.alibaba.dubbo.remoting.transport.netty4.NioServerSocketChannelEnhance;
import com.alibaba.dubbo.remoting.transport.netty4.NioSocketChannelEnhance;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsgPlus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class NettyTransport {

    private static final Log log = LogFactory.getLog(NettyTransport.class.getSimpleName());


    private Compress compress;
    private Serialize serialize;
    private Dispatcher dispatcher;
    private boolean tcpNoDelay;
    /**
     * Milliseconds, handed to each built client as CONNECT_TIMEOUT_MILLIS.
     */
    private int connectTimeout = 5000;
    /**
     * Copied into every built endpoint, where it is cast to int for the frame decoder; the
     * Integer.MAX_VALUE default stays positive after that cast.
     */
    private long maxFrameSize = Integer.MAX_VALUE;

    /**
     * Both groups are handed to every server built here, and NettyServer.shutdown shuts them down,
     * which stops them for any other server built from this transport.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * compress stays null and tcpNoDelay false until set, and buildClient and buildServer pass
     * those values on, replacing the endpoints' own default of true for tcpNoDelay.
     */
    public NettyTransport() {
        // 默认使用 Hessian序列化
        this.serialize = Utils.newHessianSerialize();
        // 默认只需要一个线程做连接和接收请求即可
        this.bossGroup = new NioEventLoopGroup(1);
        // 默认使用2个线程处理传输的数据
        this.workerGroup = new NioEventLoopGroup(2);
    }

    public void setMaxFrameSize(long maxFrameSize) { // 暂时没用上
    }

    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup = bossGroup;
    }

    public void setWorkerGroup(EventLoopGroup workerGroup) {
        this.workerGroup = workerGroup;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setCompress(Compress compress) {
        this.compress = compress;
    }

    public void setSerialize(Serialize serialize) {
        this.serialize = serialize;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    // 构建一个客户端连接
    @SuppressWarnings("SameParameterValue")
    public Client buildClient(String host, int port, NioEventLoopGroup eventLoopGroup) {
        // The client runs on the caller's event loop group, not on this transport's bossGroup or
        // workerGroup.
        NettyClient client = new NettyClient(host, port, eventLoopGroup);

        // 统一使用配置的序列化和压缩方案
        client.setCompress(compress);
        // connect() requires a non-null serialize, while compress may stay null.
        client.setSerialize(serialize);

        client.setConnectTimeout(connectTimeout);
        client.setMaxFrameLength(maxFrameSize);
        client.setTcpNoDelay(tcpNoDelay);

        return client;
    }

    // 构建一个服务端
    public Server buildServer(String bindAddress, int port) {
        NettyServer server = new NettyServer(bindAddress, port);
        server.setBossGroup(bossGroup);
        server.setWorkerGroup(workerGroup);
        server.setCompress(compress);
        server.setSerialize(serialize);
        // The server handler calls dispatcher.postMessage for every request, so the dispatcher
        // must be set on the transport before this build copies it.
        server.setDispatcher(dispatcher);
        server.setMaxFrameLength(maxFrameSize);
        server.setTcpNoDelay(tcpNoDelay);

        return server;
    }

    ///////// 内部定义区域

    // 用作RPC远程调用的服务器端
    public static class NettyServer implements Server {


        /**
         * Flipped once by compareAndSet in start, so only the first call reaches doStart.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final String bindAddress;
        private final int port;
        private Compress compress;
        private Serialize serialize;
        /**
         * 100 MiB (104857600 bytes), replaced by whatever buildServer passes in.
         */
        private long maxFrameLength = 100 * 1024 * 1024;
        private Dispatcher dispatcher;
        private boolean tcpNoDelay = true;

        // 服务器启动后，会有一个通道。
        private Channel serverChannel;

        private EventLoopGroup bossGroup;
        private EventLoopGroup workerGroup;

        public NettyServer(String bindAddress, int port) {
            this.bindAddress = bindAddress;
            this.port = port;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setDispatcher(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setBossGroup(EventLoopGroup bossGroup) {
            this.bossGroup = bossGroup;
        }

        public void setWorkerGroup(EventLoopGroup workerGroup) {
            this.workerGroup = workerGroup;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        public void start() throws InterruptedException {

            // 如果不能够start(修改started状态)就不需要继续执行。
            // 通过CAS方法来更改状态
            if (!started.compareAndSet(false, true)) {
                return;
            }

            // serialize is required because both codecs call it on every message, while compress
            // may stay null.
            Objects.requireNonNull(serialize);

            doStart();

        }

        private void doStart() throws InterruptedException {


            // 启动服务端实际代码。这部分是通用写法。
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannelEnhance.class) // 设置类型
                    .childOption(ChannelOption.TCP_NODELAY, tcpNoDelay)
                    .childOption(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
                    .childOption(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE) //设置 Netty 的 buf 分配器
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            // Inbound bytes pass the frame decoder, then PacketDecoder, then the
                            // dispatch handler; outbound objects run tail to head, so
                            // PacketEncoder writes the body before LengthFieldPrepender adds its
                            // 4-byte length. The decoder reads a 4-byte length at offset 0 and
                            // strips those 4 bytes, so a frame of length 10 plus 10 body bytes
                            // reaches PacketDecoder as a 10-byte buffer.
                            ChannelPipeline p = ch.pipeline();
                            // 需要解析数据头部，解析成完整的数据包。
                            p.addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                                    .addLast(new LengthFieldPrepender(4))
                                    .addLast(new PacketDecoder(compress, serialize))
                                    .addLast(new PacketEncoder(compress, serialize))
                                    .addLast(new ChannelInboundHandlerAdapter() {
                                        // 从netty 领到数据后，进行分发。
                                        @Override
                                        public void channelRead(ChannelHandlerContext ctx,
                                                                Object msg) throws Exception {
                                            // Any other decoded type is logged and dropped without
                                            // sending a reply.
                                            if (!(msg instanceof RequestPacket)) {
                                                log.error("NettyServer receive unknown packet: " + msg);
                                                return;
                                            }

                                            // 解包并缓存信息，转换为非Packet对象， 并分发
                                            RequestPacket packet = (RequestPacket) msg;
                                            // The sender keeps the request's channel, so the
                                            // dispatcher's handler can answer later with the same
                                            // id through send or sendFail.
                                            NettyServerSender sender = new NettyServerSender(ctx.channel());
                                            dispatcher.postMessage(new RemoteMsgPlus(packet.getId(), packet.getRequestData(), sender));
                                        }
                                    });
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            // Bind and start to accept incoming connections.
            ChannelFuture f = b.bind(bindAddress, port).sync();

            // shutdown uses this channel, which is assigned only after bind has completed.
            serverChannel = f.channel();
            log.info("NettyServer start success, desc: " + toString());
        }

        public void shutdown() {
            // The listening channel is closed first, then both event loop groups are shut down
            // gracefully.
            serverChannel.close(); // 关闭通道
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }

        @Override
        public String toString() {
            return MessageFormat.format(
                    "NettyServer({0}:{1}):status={2},compress={3},serialize={4}",
                    bindAddress, port,
                    started.get() ? "started" : "not_start",
                    compress == null ? "null" : compress.getName(),
                    serialize == null ? "null" : serialize.getName()
            );
        }
    }

    /**
     * Replies on the connection a request arrived on; the id must be the request's id so the
     * client's waitList can find the waiting Call.
     */
    public static class NettyServerSender implements ServerSender {

        private final Channel channel;

        public NettyServerSender(Channel channel) {
            this.channel = channel;
        }

        public void send(String id, Object result) {
            // The packet passes through PacketEncoder and LengthFieldPrepender on its way out.
            channel.writeAndFlush(ResponsePacket.success(id, result));
        }

        public void sendFail(String id, Throwable throwable) {
            channel.writeAndFlush(ResponsePacket.fail(id, throwable));
        }
    }

    // 用于RPC远程连接的客户端
    public static class NettyClient implements Client {


        /**
         * Set before doConnect and reset if it fails, so a failed connect can be retried and a
         * successful one is never repeated.
         */
        private final AtomicBoolean connected = new AtomicBoolean(false);

        /**
         * Request id to waiting Call: ask adds an entry before writing, and the response handler
         * removes it after calling back. Entries whose response never arrives stay in the map.
         */
        private final ConcurrentHashMap<String, Call> waitList = new ConcurrentHashMap<>();
        private final String host;
        private final int port;
        private final NioEventLoopGroup workerGroup;

        // 序列化方案和压缩方案等统一在Transport中设置
        private Compress compress;
        private Serialize serialize;

        /**
         * Replaced by the transport's maxFrameSize in buildClient.
         */
        private long maxFrameLength = Integer.MAX_VALUE;
        private int connectTimeout;
        private boolean tcpNoDelay = true;

        private Channel channel;

        public NettyClient(String host, int port, NioEventLoopGroup workerGroup) {
            this.host = host;
            this.port = port;
            this.workerGroup = workerGroup;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        public void connect() throws InterruptedException {
            // 已经连接过则直接返回
            if (!connected.compareAndSet(false, true)) {
                return;
            }

            // 判断序列化配置是否为空 --- compress 可以为空
            Objects.requireNonNull(workerGroup);
            Objects.requireNonNull(serialize);

            // Resetting the flag before rethrowing lets a later connect() try again.
            try {
                doConnect();
            } catch (Throwable t) {
                // 连接失败则恢复状态，可以再次连接
                connected.set(false);
                // Precise rethrow lets the Throwable pass through even though the method declares
                // only InterruptedException.
                throw t;
            }

        }


        private void doConnect() throws InterruptedException {

            // 客户端连接逻辑固定写法
            Bootstrap b = new Bootstrap();
            // The group belongs to the caller: close() closes only the channel and leaves this
            // group running.
            b.group(workerGroup);
            b.channel(NioSocketChannelEnhance.class);
            b.option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, tcpNoDelay)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                    .option(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE);
            b.handler(new ChannelInitializer<SocketChannel>() {
                public void initChannel(SocketChannel ch) throws Exception {
                    // Pipeline 中的handle基本是固定的。有一些变化因素，比如对象的序列化方式
                    ch.pipeline()
                            .addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                            .addLast(new LengthFieldPrepender(4))
                            .addLast(new PacketDecoder(compress, serialize))
                            .addLast(new PacketEncoder(compress, serialize))
                            .addLast(new ChannelInboundHandlerAdapter() {
                                public void channelRead(ChannelHandlerContext ctx,
                                                        Object msg) throws Exception {
                                    if (!(msg instanceof ResponsePacket)) {
                                        log.error("NettyClient receive unknown packet: " + msg);
                                        return;
                                    }

                                    ResponsePacket responsePacket = (ResponsePacket) msg;
                                    // Responses are matched to waiting Calls only by id, so
                                    // responses may arrive in any order.
                                    Call call = waitList.get(responsePacket.getId());
                                    if (call == null) {
                                        // A response with no waiting Call is logged and ignored.
                                        DispatcherImpl.log.error("Receive unknown package: "
                                                + responsePacket.getId());
                                        return;

                                    }
                                    // The finally block removes the entry even if the callback
                                    // throws.
                                    try {
                                        if (responsePacket.isOk()) {
                                            call.onSuccess(responsePacket.getResponse());
                                        } else {
                                            call.onFail(responsePacket.getError());
                                        }
                                    } finally {
                                        waitList.remove(responsePacket.getId());
                                    }
                                }
                            });
                }
            });

            // Start the client.
            channel = b.connect(host, port).sync().channel();
            log.info("NettyClient connect success, desc: " + toString());
        }

        public void tell(RemoteMsg param) {
            // One-way send: the server still replies, and the reply removes the waitList entry,
            // but IgnoredCall discards the result.
            ask(param, IgnoredCall.instance);
        }

        public void ask(RemoteMsg param, Call call) {
            // The request id from the new packet is the key the server echoes back in its
            // response.
            RequestPacket request = RequestPacket.newRequest(param);
            // The Call is registered before the write, so a response handled quickly on the event
            // loop always finds it.
            waitList.put(request.getId(), call);
            // channel is assigned only by a successful connect(), so that call must come first.
            channel.writeAndFlush(request);
        }

        public void close() {
            // Pending Calls in waitList are neither completed nor removed here.
            channel.close();
        }

        @Override
        public String toString() {
            return MessageFormat.format(
                    "NettyClient({0}:{1}):status={2},compress={3},serialize={4}",
                    host, port,
                    connected.get() ? "connected" : "not_connect",
                    compress == null ? "null" : compress.getName(),
                    serialize == null ? "null" : serialize.getName()
            );
        }
    }

    /**
     * A shared stateless Call whose callbacks do nothing, used by tell for fire-and-forget sends.
     */
    private static class IgnoredCall implements Client.Call {
        public final static IgnoredCall instance = new IgnoredCall();

        public void onSuccess(Object result) {
        }

        public void onFail(Throwable throwable) {
        }
    }

    /**
     * Names threads by appending a running count to the given name, starting at 0.
     */
    public static class NettyThreadFactory implements ThreadFactory {

        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NettyThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r);
            // MessageFormat formats the count with locale grouping, so in an English locale the
            // thousandth thread, count 1000, is named like "worker-1,000".
            t.setName(MessageFormat.format("{0}-{1}", this.name, this.count.getAndIncrement()));
            return t;
        }
    }

    /**
     * Serializes any outbound object into the frame body; the compress argument is accepted but
     * not kept.
     */
    public static class PacketEncoder extends MessageToByteEncoder<Object> {

        private final Serialize serialize;

        public PacketEncoder(Compress compress, Serialize serialize) {
            // serialize 的时候不使用preferDirect
            super(false);
            this.serialize = serialize;
        }

        protected void encode(ChannelHandlerContext channelHandlerContext,
                              Object message,
                              ByteBuf out) throws Exception {
            // 把传输对象写入ByteBuf
            ByteBufOutputStream outStream = new ByteBufOutputStream(out);
            // Writes go through a 64 KiB buffer in front of the ByteBuf stream.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outStream, 65536);
            serialize.serialize(message, bufferedOutputStream);
        }

    }

    /**
     * Each decode call receives one whole frame body, because the length decoder ahead of it has
     * already split the stream and stripped the 4-byte header.
     */
    public static class PacketDecoder extends ByteToMessageDecoder {

        private final Compress compress;
        private final Serialize serialize;

        public PacketDecoder(Compress compress, Serialize serialize) {
            this.compress = compress;
            this.serialize = serialize;
        }

        protected void decode(ChannelHandlerContext channelHandlerContext,
                              ByteBuf buffer,
                              List<Object> list)
                throws Exception {

            ByteBufInputStream inStream = new ByteBufInputStream(buffer);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream, 65536);
            // Exactly one deserialized object is produced per frame and passed on to the next
            // inbound handler.
            list.add(serialize.deserialize(bufferedInputStream));
        }
    }

}

/* Stand-in for a member of a patched Dubbo build (not served; Dubbo 2.6.12 has no such class): Netty's NIO socket channel, as the project creates it. */
package com.alibaba.dubbo.remoting.transport.netty4;

import io.netty.channel.Channel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.channels.SocketChannel;

/**
 * The socket channel that the project's Netty transports open (client {@code Bootstrap}, by its
 * no-argument constructor) and accept ({@code NioServerSocketChannelEnhance}); it works as
 * Netty's {@link NioSocketChannel}.
 */
public class NioSocketChannelEnhance extends NioSocketChannel {

    public NioSocketChannelEnhance() {
        super();
    }

    public NioSocketChannelEnhance(Channel parent, SocketChannel socket) {
        super(parent, socket);
    }
}

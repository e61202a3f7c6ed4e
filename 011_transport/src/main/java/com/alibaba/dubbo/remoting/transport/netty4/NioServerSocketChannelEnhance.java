/*
 * Server channel that wraps each accepted socket in NioSocketChannelEnhance instead of Netty's
 * default child channel. Netty's read loop calls doReadMessages to collect new connections; it
 * returns the number added. When no connection is pending it returns 0.
 */
package com.alibaba.dubbo.remoting.transport.netty4;

import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.internal.SocketUtils;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.channels.SocketChannel;
import java.util.List;

public class NioServerSocketChannelEnhance extends NioServerSocketChannel {
    /**
     * Logger is named after the parent class, so messages appear under Netty's own category.
     */
    private static final InternalLogger logger =
            InternalLoggerFactory.getInstance(NioServerSocketChannel.class);

    @Override
    protected int doReadMessages(List<Object> buf) throws Exception {
        // accept is outside the try, so an accept failure propagates to the caller unchanged.
        SocketChannel ch = SocketUtils.accept(this.javaChannel());
        try {
            if (ch == null) {
                return 0;
            } else {
                buf.add(new NioSocketChannelEnhance(this, ch));
                return 1;
            }
        } catch (Throwable createError) {
            // Only a failure building the wrapper reaches here, so ch is set and must be closed to
            // avoid leaking the socket.
            logger.warn("Failed to create a new channel from an accepted socket.", createError);

            try {
                ch.close();
            } catch (Throwable closeError) {
                logger.warn("Failed to close a socket.", closeError);
            }

            return 0;
        }
    }
}

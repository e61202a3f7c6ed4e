/*
 * Writes a ByteBuffer to a socket channel in slices of at most 8 MiB by narrowing the buffer's
 * limit. It stops at the first partial write and returns the bytes written so far, restoring the
 * original limit.
 */
package com.alibaba.dubbo.remoting.transport.netty4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SplitChannelWritter {

    private static final int splitSize = 8 * 1024 * 1024;

    /**
     * 分块写channel，每次最多写8M
     * @return 实际写入的字节数
     * @throws IOException
     */
    public static long write(SocketChannel ch, ByteBuffer buffer) throws IOException{
        int remaining=buffer.remaining();
        if(remaining<=splitSize) {
            return ch.write(buffer);
        } else {

            int originPos=buffer.position();
            int originLimit=buffer.limit();
            while(remaining>splitSize){
                // Example: 20 MiB remaining is written as two 8 MiB slices, then the 4 MiB rest
                // below.
                buffer.limit(buffer.position()+splitSize);
                int count=ch.write(buffer);
                // A short write means the socket is full; restoring the limit leaves the unwritten
                // bytes available to the caller.
                if(count<splitSize){
                    long ret=buffer.position()-originPos;
                    buffer.limit(originLimit);
                    return ret;
                }
                remaining-=splitSize;
            }

            if(remaining>0){
                buffer.limit(buffer.position()+remaining);
                int count=ch.write(buffer);
                if(count<remaining){
                    long ret=buffer.position()-originPos;
                    buffer.limit(originLimit);
                    return ret;
                }
            }
            return originLimit-originPos;
        }
    }
}

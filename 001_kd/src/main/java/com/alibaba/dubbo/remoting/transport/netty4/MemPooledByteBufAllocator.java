/*
 * Process-wide pooled allocator that keeps all its memory on the heap; the ioBuffer overrides send
 * I/O requests through buffer.
 */
package com.alibaba.dubbo.remoting.transport.netty4;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

public class MemPooledByteBufAllocator extends PooledByteBufAllocator {

    private static MemPooledByteBufAllocator instance = new MemPooledByteBufAllocator();

    public static MemPooledByteBufAllocator instance() {
        return instance;
    }


    private MemPooledByteBufAllocator(){
        // With Netty's argument order: 8 heap arenas, no direct arenas, 8192-byte pages and max
        // order 8, giving 8192 << 8 = 2 MiB chunks.
        super(8,0,8192,8);
    }

    public ByteBuf ioBuffer() {
        return buffer();
    }

    @Override
    public ByteBuf ioBuffer(int initialCapacity) {
        return buffer(initialCapacity);
    }

    @Override
    public ByteBuf ioBuffer(int initialCapacity, int maxCapacity) {
        return buffer(initialCapacity, maxCapacity);
    }

}

/*
 * Picks the transport's ByteBufAllocator once, when the class loads, from a system property.
 */
package com.alibaba.dubbo.remoting.transport.netty4;

import com.alibaba.dubbo.remoting.transport.ConstantUtils;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.PreferHeapByteBufAllocator;

public class ByteBufAllocatorFactory {
    public static ByteBufAllocator INSTANCE = createAllocator();

    private static ByteBufAllocator createAllocator(){
        if(ConstantUtils.useNettyDirect()) {
            // Netty's shared pooled allocator when direct pooling is enabled.
            return PooledByteBufAllocator.DEFAULT;
        }else {
            ByteBufAllocator allocator = new UnpooledByteBufAllocator(false);
            // Unpooled heap allocator wrapped so that ioBuffer and directBuffer requests are also
            // served from the heap.
            allocator = new PreferHeapByteBufAllocator(allocator);
            return allocator;
        }
    }
}

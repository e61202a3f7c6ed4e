/*
 * A wrapper whose equality and hash come from the bytes of the array it holds, through
 * Arrays.equals and Arrays.hashCode.
 */
package kd.bos.fake.redis.ehcache;

import java.util.Arrays;

/**
 * A byte[] that compares by content, so it can be a cache key or a hash, list or set element.
 */
public class ByteWrap {

    /**
     * Kept as given and not copied: changing the array afterwards changes the hash, and a hash key
     * that wraps it can no longer be found.
     */
    private final byte[] bytes;

    public ByteWrap( byte[] bytes )
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ByteWrap && Arrays.equals( bytes, ( (ByteWrap) o ).bytes );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( bytes );
    }
}

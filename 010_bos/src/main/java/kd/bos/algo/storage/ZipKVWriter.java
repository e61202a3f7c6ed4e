/*
 * Wraps another KV writer, zipping data values with ZipUtil before passing them on and storing
 * meta values uncompressed; flush and flush state come straight from the inner writer.
 */
package kd.bos.algo.storage;

import java.io.IOException;

import kd.bos.algo.util.ZipUtil;

public class ZipKVWriter implements KVStorage.KVWriter {
    private KVStorage.KVWriter inner;
    public ZipKVWriter(KVStorage.KVWriter inner) {
        this.inner = inner;
    }
    
    
    @Override
    public void putMeta(String key, byte[] value) throws IOException {
        // Calls inner.put rather than inner.putMeta, so the inner writer sees meta as a plain
        // entry.
        inner.put(key, value);
    }

    
    @Override
    public void put(String key, byte[] value) throws IOException {
        inner.put(key, ZipUtil.zip(value));
    }

    @Override
    public void flush() throws IOException {
        inner.flush();
    }

    @Override
    public boolean hasFlushed() {
        return inner.hasFlushed();
    }

}

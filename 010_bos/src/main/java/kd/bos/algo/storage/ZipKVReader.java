/*
 * Wraps another KV reader and unzips data values with ZipUtil after reading them, while meta
 * values pass through unchanged to match ZipKVWriter.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

import kd.bos.algo.util.ZipUtil;

public class ZipKVReader implements KVStorage.KVReader {
    
    private KVStorage.KVReader inner;
    
    
    public ZipKVReader(KVStorage.KVReader inner) {
        this.inner = inner;
    }
    
    @Override
    public byte[] getMeta(String key) throws IOException {
        return inner.get(key);
    }
    
    @Override
    public byte[] get(String key) throws IOException {
        byte[] bytes = inner.get(key);
        bytes = ZipUtil.unZip(bytes);
        return bytes;
    }

    @Override
    public List<byte[]> get(String[] keys) throws IOException {
        
        List<byte[]> list = inner.get(keys);
        // Decompresses in place in the list the inner reader returned, so that list must support
        // set.
        for (int i=0;i<list.size();i++) {
            list.set(i, ZipUtil.unZip(list.get(i)));
        }
        return list;
    }
    
}

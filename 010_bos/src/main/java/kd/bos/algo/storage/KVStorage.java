/*
 * Declares a store of byte values grouped under an id, where create returns a writer whose puts
 * are pushed out by flush and open returns a reader for single or batch gets.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

public interface KVStorage {
    public String getName();
    
    public KVWriter create(String id, long timeout) throws IOException;
    public KVReader open(String id) throws IOException;
    
    public boolean exists(String id) throws IOException;
    public boolean delete(String id) throws IOException;
    
    public interface KVWriter {
        /**
         * By default meta entries share the key space and handling of data entries; the zip
         * wrappers override this to skip compression for meta.
         */
        public default void putMeta(String key, byte[] value) throws IOException{
            put(key, value);
        }
        public void put(String key, byte[] value) throws IOException;
        public void flush() throws IOException;
        public boolean hasFlushed();
    }
    
    public interface KVReader {
        public default byte[] getMeta(String key) throws IOException{
            return get(key);
        }
        byte[] get(String key) throws IOException;
        public List<byte[]> get(String[] keys) throws IOException;
    }
}

/*
 * Chooses the page codec pair. The type "page", in any letter case, gives the Java-serialized list
 * form. Any other value, null included, gives the RowSerde stream form. The writer and the reader
 * must be picked with the same type.
 */
package kd.bos.algo.dataset.cache.kv;

import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

public class KVSerializerFactory {

    public static KVSerializer getKVSerializer(String serialzeType, RowSerde rowSerde) {
        if("page".equalsIgnoreCase(serialzeType)) {
            return new PageKVSerializer();
        }else{
            return new RowKVSerializer(rowSerde);
        }
    }

    public static KVDeserializer getKVDeserializer(String serializeType, RowMeta rowMeta, RowSerde rowSerde, byte[] bytes) {
        if("page".equalsIgnoreCase(serializeType)) {
            return new PageKVDeserializer(rowMeta, bytes);
        }else{
            return new RowKVDeserializer(rowMeta, rowSerde, bytes);
        }
    }


}

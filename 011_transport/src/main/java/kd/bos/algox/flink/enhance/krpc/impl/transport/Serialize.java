/*
 * Pluggable codec that turns one object into bytes on a stream and back, identified by getName.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 传输对象的序列化方案
public interface Serialize {

    String getName();

    // 写完后须flush，调用方传入的可能是带缓冲的流
    void serialize(Object obj, OutputStream out) throws IOException;

    Object deserialize(InputStream in) throws IOException;

}

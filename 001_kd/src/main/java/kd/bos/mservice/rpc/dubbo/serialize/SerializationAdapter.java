/*
 * Plugs this component's Serialization into Dubbo by wrapping it. serialize and deserialize each
 * wrap a fresh inner writer or reader for the given stream in ObjectOutputAdapter or
 * ObjectInputAdapter.
 */
package kd.bos.mservice.rpc.dubbo.serialize;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.serialize.ObjectInput;
import com.alibaba.dubbo.common.serialize.ObjectOutput;
import com.alibaba.dubbo.common.serialize.Serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 序列化适配器
 */
public class SerializationAdapter implements Serialization {

    private kd.bos.mservice.common.serialization.Serialization inner;

    public SerializationAdapter(kd.bos.mservice.common.serialization.Serialization inner) {
        this.inner = inner;
    }

    @Override
    public String getContentType() {
        // The content type is the wrapped implementation's class name, so it follows whichever
        // Serialization SerializationFactory supplies.
        return inner.getClass().getName();
    }

    @Override
    public byte getContentTypeId() {
        // The same fixed id is returned whatever inner is wrapped.
        return 14;
    }

    @Override
    public ObjectInput deserialize(URL url, InputStream input) throws IOException {
        // The Dubbo URL is ignored, and only the stream reaches the inner serializer.
        return new ObjectInputAdapter(inner.deserialize(input));
    }

    @Override
    public ObjectOutput serialize(URL url, OutputStream output) throws IOException {
        return new ObjectOutputAdapter(inner.serialize(output));
    }
}

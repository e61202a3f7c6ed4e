/*
 * Lets Dubbo read data through this component's own ObjectInput by forwarding every Dubbo read
 * call unchanged to a wrapped inner reader. SerializationAdapter.deserialize creates that reader
 * from the incoming stream. The adapter holds no state beyond that reference, so values must be
 * read in the same order the writer produced them. Any IOException or ClassNotFoundException comes
 * straight from the inner reader.
 */
package kd.bos.mservice.rpc.dubbo.serialize;

import com.alibaba.dubbo.common.serialize.ObjectInput;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 反序列化适配器
 */
public class ObjectInputAdapter implements ObjectInput {

    /**
     * Set once in the constructor and never null-checked, so a null inner fails on the first read
     * with a NullPointerException.
     */
    private kd.bos.mservice.common.serialization.ObjectInput inner;

    public ObjectInputAdapter(kd.bos.mservice.common.serialization.ObjectInput inner) {
        this.inner = inner;
    }

    @Override
    public boolean readBool() throws IOException {
        return inner.readBool();
    }

    @Override
    public byte readByte() throws IOException {
        return inner.readByte();
    }

    @Override
    public byte[] readBytes() throws IOException {
        return inner.readBytes();
    }

    @Override
    public double readDouble() throws IOException {
        return inner.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return inner.readFloat();
    }

    @Override
    public int readInt() throws IOException {
        return inner.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return inner.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return inner.readShort();
    }

    @Override
    public String readUTF() throws IOException {
        return inner.readUTF();
    }

    @Override
    public Object readObject() throws IOException, ClassNotFoundException {
        return inner.readObject();
    }

    @Override
    public <T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException {
        // This is an unchecked cast to T, which erasure removes, so a mismatched result shows up
        // as a ClassCastException at the caller's assignment, not here.
        return (T) inner.readObject(cls);
    }

    @Override
    public <T> T readObject(Class<T> cls, Type type) throws IOException, ClassNotFoundException {
        // The generic Type is passed on together with cls, and the result gets the same unchecked
        // cast as above.
        return (T) inner.readObject(cls, type);
    }


}

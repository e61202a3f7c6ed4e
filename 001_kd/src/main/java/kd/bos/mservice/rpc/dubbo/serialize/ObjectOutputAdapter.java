/*
 * Lets Dubbo write data through this component's own ObjectOutput by forwarding each write call,
 * including flushBuffer, unchanged to a wrapped inner writer. SerializationAdapter.serialize
 * creates that writer around the output stream. Nothing is buffered here, so when bytes reach the
 * stream is up to the inner writer.
 */
package kd.bos.mservice.rpc.dubbo.serialize;

import com.alibaba.dubbo.common.serialize.ObjectOutput;

import java.io.IOException;

/**
 * 序列化适配器
 */
public class ObjectOutputAdapter implements ObjectOutput {
    /**
     * The only reference held; it is set in the constructor and never null-checked.
     */
    private kd.bos.mservice.common.serialization.ObjectOutput inner;

    public ObjectOutputAdapter(kd.bos.mservice.common.serialization.ObjectOutput inner) {
        this.inner = inner;
    }

    @Override
    public void writeBool(boolean v) throws IOException {
        inner.writeBool(v);
    }

    @Override
    public void writeByte(byte v) throws IOException {
        inner.writeByte(v);
    }

    @Override
    public void writeShort(short v) throws IOException {
        inner.writeShort(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        inner.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        inner.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        inner.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        inner.writeDouble(v);
    }

    @Override
    public void writeUTF(String v) throws IOException {
        inner.writeUTF(v);
    }

    @Override
    public void writeBytes(byte[] v) throws IOException {
        inner.writeBytes(v);
    }

    @Override
    public void writeBytes(byte[] v, int off, int len) throws IOException {
        // off and len are passed on as given, and any range checking is left to the inner writer.
        inner.writeBytes(v, off, len);
    }

    @Override
    public void flushBuffer() throws IOException {
        // Callers must call this after their last write, because the adapter adds no flushing of
        // its own.
        inner.flushBuffer();
    }

    @Override
    public void writeObject(Object obj) throws IOException {
        // Objects written here must be read back with readObject in the same order on the
        // ObjectInputAdapter side.
        inner.writeObject(obj);
    }
}

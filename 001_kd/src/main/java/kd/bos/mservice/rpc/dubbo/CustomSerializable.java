/*
 * Contract for turning an object of type T into bytes and back.
 */
package kd.bos.mservice.rpc.dubbo;

public interface CustomSerializable<T> {
    byte[] writeObject(T object);
    T readObject(byte[] bytes);
}

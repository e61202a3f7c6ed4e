/*
 * Pluggable byte serializer; deserialize must invert serialize, and the preSerialize hook defaults
 * to doing nothing.
 */
package kd.bos.kdtx.common.service;

import java.io.IOException;

import kd.bos.kdtx.common.DtxParas;

/**
 * @Description: 用户可自己定义序列化方式
 *
 * 
 */
public interface KdtxSerializer {
    default void preSerialize(Object data, DtxParas dtxParas) {
    }

    byte[] serialize(Object data) throws IOException;

    Object deserialize(byte[] data) throws IOException;
}

/*
 * Offers two separate encodings: fastjson text for objects and back, and binary through one
 * platform Serialization fetched once from SerializationFactory and shared by all calls. Binary
 * writes go through a LimitedOutputStream wrapped around an in-memory buffer. Both binary
 * directions turn failures into KdtxException.
 */
package kd.bos.kdtx.common.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;
import kd.bos.mservice.common.serialization.SerializationFactory;

public class JsonUtils {

    private static final Serialization serialization = SerializationFactory.get();

    public static String getParasStr(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static byte[] serialization(Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        LimitedOutputStream limitedOutputStream = new LimitedOutputStream(bos);
        try {
            ObjectOutput serialize = serialization.serialize(limitedOutputStream);
            serialize.writeObject(object);
            // The ObjectOutput must be flushed before bos is read, so that everything it holds
            // reaches the returned array.
            serialize.flushBuffer();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new KdtxException("serialization error", e);
        } finally {
            // Close runs after the result is taken; if it fails, the KdtxException thrown here
            // replaces that result.
            try {
                limitedOutputStream.close();
            } catch (IOException e) {
                throw new KdtxException("serialization error", e);
            }
        }
    }

    public static Object deSerialization(byte[] byteArray) {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        try {
            ObjectInput deserialize = serialization.deserialize(bis);
            return deserialize.readObject();
        } catch (Exception e) {
            throw new KdtxException("deserialization error", e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    throw new KdtxException("deserialization error", e);
                }
            }
        }
    }
}

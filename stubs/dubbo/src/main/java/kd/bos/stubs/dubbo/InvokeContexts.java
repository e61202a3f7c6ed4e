/*
 * Part of the stand-in for the patched Dubbo that 001_kd was built on (see README): the invoke
 * context of a call travels as one attachment, Java-serialized and hex-encoded, so that stock
 * Dubbo's codec carries it both ways.
 */
package kd.bos.stubs.dubbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.proxy.HexUtils;

public final class InvokeContexts {

    public static final String KEY = "kd.invoke.context";

    private InvokeContexts() {
    }

    public static void put(Map<String, String> attachments, Object context) {
        if (context == null) {
            attachments.remove(KEY);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(context);
        } catch (IOException e) {
            throw new RpcException("cannot serialize the invoke context", e);
        }
        attachments.put(KEY, HexUtils.toHex(bytes.toByteArray()));
    }

    public static Object get(Map<String, String> attachments) {
        String hex = attachments == null ? null : attachments.get(KEY);
        if (hex == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(HexUtils.fromHex(hex)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RpcException("cannot read the invoke context", e);
        }
    }
}

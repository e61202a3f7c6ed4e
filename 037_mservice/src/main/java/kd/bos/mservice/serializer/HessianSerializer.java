/*
 * Turns an object into GZIP-compressed Hessian 2 bytes and back. A null object maps to an empty
 * array and an empty or null array maps back to null, so null survives a round trip.
 */
package kd.bos.mservice.serializer;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Hessian序列化器。<br>
 * 说明：使用Hessian2序列化为二进制数据和反向序列化操作，使用GZIP进行压缩
 */
public class HessianSerializer {

    private static final byte[] empty_bs = new byte[0];

    public static byte[] serialize(Object object) {
        if (object == null)
            return empty_bs;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
             GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            Hessian2Output output = new Hessian2Output(gos);
            output.writeObject(object);
            // Pushes Hessian's buffered output into the GZIP stream before it is finished.
            output.getBytesOutputStream().flush();
            output.close();
            // finish writes the GZIP trailer; without it toByteArray would return a stream that
            // cannot be fully read back.
            gos.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object deserialize(byte[] bs) {
        if (bs == null || bs.length == 0)
            return null;
        try (InputStream is = new ByteArrayInputStream(bs);
             GZIPInputStream gis = new GZIPInputStream(is)) {
            Hessian2Input input = new Hessian2Input(gis);
            Object ret = input.readObject();
            input.close();
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

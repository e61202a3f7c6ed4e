/*
 * Static factory for the Hessian 2 codec, the only Serialize implementation here; the class itself
 * cannot be instantiated.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private Utils() {
    }

    public static Serialize newHessianSerialize() {
        return new HessianSerialize();
    }

    private static class HessianSerialize implements Serialize {

        /**
         * One SerializerFactory per codec instance, shared by every read and write made through
         * it.
         */
        private final SerializerFactory factory = new SerializerFactory();

        public String getName() {
            return "hessian";
        }

        public void serialize(Object obj, OutputStream out) throws IOException {
            // A new Hessian2Output for each call, so no output state carries over between objects
            // written to different streams.
            Hessian2Output output = new Hessian2Output(out);
            output.setSerializerFactory(factory);
            output.writeObject(obj);
            // Flushing pushes Hessian's buffered bytes into out before returning, as the Serialize
            // contract asks.
            output.flush();
        }

        public Object deserialize(InputStream in) throws IOException {
            // A new Hessian2Input for each call reads one object from the current position of in.
            Hessian2Input input = new Hessian2Input(in);
            input.setSerializerFactory(factory);
            return input.readObject();
        }
    }
}

package kd.bos.mservice.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data codec of service calls (arguments and results), picked by name.
 */
public interface KServiceSerialization {

	void serialize(Object obj, OutputStream out) throws IOException;

	<T> T deserialize(InputStream in, Class<T> type) throws IOException;
}

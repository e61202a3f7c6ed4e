/*
 * Each call encodes or decodes one whole argument or result object; deserialize must use the same
 * codec that serialize used.
 */
package kd.bos.mservice.serialization;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data codec of service calls (arguments and results), picked by name. I/O faults come out as
 * {@link java.io.UncheckedIOException}.
 */
public interface KServiceSerialization {

	void serialize(Object obj, OutputStream out);

	<T> T deserialize(InputStream in, Class<T> type);
}

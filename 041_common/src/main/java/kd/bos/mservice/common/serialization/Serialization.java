/*
 * A factory for a paired writer and reader over caller-supplied streams; both ends must use the
 * same Serialization.
 */
package kd.bos.mservice.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pluggable RPC serialization: writes values to a stream and reads them back in the same order.
 */
public interface Serialization {

	ObjectOutput serialize(OutputStream output) throws IOException;

	ObjectInput deserialize(InputStream input) throws IOException;
}

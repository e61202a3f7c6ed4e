/*
 * Stores a Timestamp as its epoch-millisecond long and rebuilds one from it.
 */
package kd.bos.algo.util.types;

import java.io.IOException;
import java.sql.Timestamp;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

public class TimestampSerializer extends TypeSerializer<Timestamp> {
    public static final TimestampSerializer INSTANCE = new TimestampSerializer();

    @Override
    public void serialize(Timestamp value, DataOutputView target) throws IOException {
        // getTime carries only whole milliseconds, so nanoseconds below a millisecond do not
        // survive the round trip; the value must be non-null.
        target.writeLong(value.getTime());
    }

    @Override
    public Timestamp deserialize(DataInputView source) throws IOException {
        return new Timestamp(source.readLong());
    }
}

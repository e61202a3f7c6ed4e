/*
 * Stores a Date as its epoch-millisecond long and rebuilds a new Date from that long.
 */
package kd.bos.algo.util.types;

import java.io.IOException;
import java.util.Date;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

public class DateSerializer extends TypeSerializer<Date> {
    public static final DateSerializer INSTANCE = new DateSerializer();

    @Override
    public void serialize(Date value, DataOutputView target) throws IOException {
        // The value must be non-null: no null tag is written, so none can be read back.
        target.writeLong(value.getTime());
    }

    @Override
    public Date deserialize(DataInputView source) throws IOException {
        return new Date(source.readLong());
    }
}

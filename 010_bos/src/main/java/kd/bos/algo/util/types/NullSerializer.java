/*
 * Serializer that writes no bytes and always reads back null, whatever the record was.
 */
package kd.bos.algo.util.types;

import java.io.IOException;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

public class NullSerializer extends TypeSerializer<Object> {
    public static final NullSerializer INSTANCE = new NullSerializer();

    @Override
    public void serialize(Object record, DataOutputView target) throws IOException {

    }

    @Override
    public Object deserialize(DataInputView source) throws IOException {
        // Nothing is consumed from the source, so the next field is read from the same position.
        return null;
    }
}

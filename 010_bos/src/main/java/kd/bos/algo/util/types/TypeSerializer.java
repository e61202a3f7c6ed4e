/*
 * Base contract for binary serializers: deserialize must read exactly what serialize wrote, in the
 * same order.
 */
package kd.bos.algo.util.types;

import java.io.IOException;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

public abstract class TypeSerializer<T> {
    public abstract void serialize(T record, DataOutputView target) throws IOException;

    public abstract T deserialize(DataInputView source) throws IOException;
}

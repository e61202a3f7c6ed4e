/*
 * Wraps a heap byte array as a fixed-size page, with byte and bulk copies and a ByteBuffer view
 * for channel I/O.
 */
package kd.bos.algo.util.memory;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * A page of heap memory.
 */
public class MemorySegment {

    private final byte[] memory;

    /**
     * The owner argument is not stored.
     */
    public MemorySegment(byte[] memory, Object owner) {
        this.memory = memory;
    }

    public int size() {
        return memory.length;
    }

    public byte get(int index) {
        return memory[index];
    }

    public void put(int index, byte b) {
        memory[index] = b;
    }

    /**
     * Out-of-range arguments make arraycopy throw IndexOutOfBoundsException.
     */
    public void get(int index, byte[] dst, int offset, int length) {
        System.arraycopy(memory, index, dst, offset, length);
    }

    public void put(int index, byte[] src, int offset, int length) {
        System.arraycopy(src, offset, memory, index, length);
    }

    /**
     * Hands the whole page as a buffer positioned at 0, for a channel to fill or drain.
     */
    public void processAsByteBuffer(Consumer<ByteBuffer> processor) {
        // The buffer shares the array, so bytes a channel reads into it land directly in the page.
        processor.accept(ByteBuffer.wrap(memory));
    }
}

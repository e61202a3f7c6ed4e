/*
 * Serializes a row to a data stream as a null bitmap followed by its non-null values, and reads it
 * back using the same row meta. write emits ceil(n/8) mask bytes, one bit per field, with a set
 * bit meaning null. It then encodes each non-null value through its field's DataType after
 * converting the value to that type. read rebuilds the mask, leaves null fields unset and decodes
 * the rest in field order. Writer and reader must agree on field count and types, since the stream
 * records neither.
 */
package kd.bos.algo.serde;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

public class RawRowSerde extends RowSerde {

    @Override
    public void write(RowMeta rowMeta, Row row, DataOutputStream out) {
        // The cast throws ClassCastException if the row is not an AbstractRow.
        AbstractRow abstractRow = (AbstractRow) row;
        Object[] values = abstractRow.values();
        try {
            writeNullMask(values.length, values, out);
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    rowMeta.getFieldDataType(i).write(DataType.convertValue(rowMeta.getFieldDataType(i), values[i]), out);
                }
            }
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public Row read(RowMeta rowMeta, DataInputStream in) {
        try {
            int len = rowMeta.getFieldCount();
            boolean[] nullMask = new boolean[len];
            readIntoNullMask(len, in, nullMask);
            Object[] values = new Object[len];
            for (int i = 0; i < values.length; i++) {
                if (!nullMask[i]) {
                    values[i] = rowMeta.getFieldDataType(i).read(in);
                }
            }
            return RowFactory.createRow(rowMeta, values, false);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }

    public static void writeNullMask(int len, Object[] values, DataOutput target) throws IOException {
        int maskByte = 0;
        int bytePos = 0;
        int fieldPos = 0;
        int numPos = 0;
        while (fieldPos < len) {
            maskByte = 0;
            bytePos = 0;
            // Each mask byte covers up to eight fields; ten fields give two bytes, the second
            // holding fields 8 and 9. Zero fields write no bytes.
            numPos = Math.min(8, len - fieldPos);
            while (bytePos < numPos) {
                maskByte <<= 1;
                if (values[fieldPos + bytePos] == null) {
                    maskByte |= 1;
                }
                bytePos++;
            }
            fieldPos += numPos;
            // Left-aligns a partial byte so the group's first field sits in bit 0x80. For example,
            // with only fields 8 and 9 and field 8 null, the byte is 0b10 shifted left by 6, which
            // is 0x80.
            maskByte <<= (8 - bytePos);
            target.writeByte(maskByte);
        }
    }

    public static void readIntoNullMask(int len, DataInput source, boolean[] nullMask) throws IOException {
        int maskByte = 0;
        int bytePos = 0;
        int numPos = 0;
        int fieldPos = 0;
        while (fieldPos < len) {
            maskByte = source.readUnsignedByte();
            bytePos = 0;
            numPos = Math.min(8, len - fieldPos);
            while (bytePos < numPos) {
                // Takes bits from the top down, matching the writer's left alignment; the unused
                // low bits of a final partial byte are never read.
                nullMask[fieldPos + bytePos] = (maskByte & 0x80) > 0;
                maskByte <<= 1;
                bytePos++;
            }
            fieldPos += numPos;
        }
    }
}
